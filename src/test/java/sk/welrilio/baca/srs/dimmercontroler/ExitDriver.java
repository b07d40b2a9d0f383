package sk.welrilio.baca.srs.dimmercontroler;

/**
 * Started in its own JVM by MainWindowTest: starts the program, then clicks File > Exit.
 */
public class ExitDriver {

    public static void main(String[] args) throws Exception {
        TestApp.view();
        TestApp.clickMenu("exitMenuItem");
        Thread.sleep(20000);
        System.exit(3);
    }
}
