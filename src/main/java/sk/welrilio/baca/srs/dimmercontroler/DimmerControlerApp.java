package sk.welrilio.baca.srs.dimmercontroler;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application: it starts the framework and shows the main view.
 */
public class DimmerControlerApp extends SingleFrameApplication {

    /**
     * At startup the main frame is created and shown.
     */
    @Override
    protected void startup() {
        show(new DimmerControlerView(this));
    }

    /**
     * The running application instance.
     */
    public static DimmerControlerApp getApplication() {
        return Application.getInstance(DimmerControlerApp.class);
    }

    public static void main(String[] args) {
        launch(DimmerControlerApp.class, args);
    }
}
