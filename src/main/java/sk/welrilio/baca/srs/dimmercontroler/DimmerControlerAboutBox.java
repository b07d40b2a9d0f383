/*
 * Builds the about dialog from the Swing Application Framework's resources. The title, version,
 * vendor and description texts come from the application-wide resource map. The dialog title and
 * the captions of the named labels and button come from this class's own resource map. The close
 * button runs the closeAboutBox action, which disposes the dialog.
 */
package sk.welrilio.baca.srs.dimmercontroler;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ApplicationContext;
import org.jdesktop.application.ResourceMap;

/**
 * Modal about box: the application's title, version, vendor and description from its resources.
 */
public class DimmerControlerAboutBox extends javax.swing.JDialog {

	private static final long serialVersionUID = 5520337420356282441L;

	public DimmerControlerAboutBox(Frame parent) {
		super(parent, true);
		initComponents();
		// Runs after initComponents because closeButton only exists once it has been built there;
		// pressing Enter then closes the box.
		getRootPane().setDefaultButton(closeButton);
	}

	@Action
	public void closeAboutBox() {
		dispose();
	}

	private void initComponents() {
		// The application map holds the Application.* keys, the class map holds this dialog's own
		// texts.
		ApplicationContext context = Application.getInstance(DimmerControlerApp.class).getContext();
		ResourceMap appMap = context.getResourceMap();
		ResourceMap resourceMap = context.getResourceMap(DimmerControlerAboutBox.class);

		setName("aboutBox");
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		JLabel appTitleLabel = new JLabel(appMap.getString("Application.title"));
		appTitleLabel.setFont(appTitleLabel.getFont().deriveFont(appTitleLabel.getFont().getStyle() | java.awt.Font.BOLD, 16f));
		JLabel versionLabel = new JLabel();
		// Resource injection matches components by name, so these names must stay as they are for
		// their captions to be filled in.
		versionLabel.setName("versionLabel");
		JLabel appVersionLabel = new JLabel(appMap.getString("Application.version"));
		JLabel vendorLabel = new JLabel();
		vendorLabel.setName("vendorLabel");
		JLabel appVendorLabel = new JLabel(appMap.getString("Application.vendor"));
		// HTML lets the description wrap inside the dialog.
		JLabel appDescLabel = new JLabel("<html>" + appMap.getString("Application.description") + "</html>");

		closeButton = new JButton();
		// Looked up by the name of the @Action method below, so renaming that method breaks the
		// button.
		closeButton.setAction(context.getActionMap(DimmerControlerAboutBox.class, this).get("closeAboutBox"));
		closeButton.setName("closeButton");

		JPanel info = new JPanel(new GridLayout(2, 2, 10, 5));
		info.add(versionLabel);
		info.add(appVersionLabel);
		info.add(vendorLabel);
		info.add(appVendorLabel);

		JPanel text = new JPanel(new BorderLayout(0, 10));
		text.add(appTitleLabel, BorderLayout.NORTH);
		text.add(appDescLabel, BorderLayout.CENTER);
		text.add(info, BorderLayout.SOUTH);

		JPanel buttons = new JPanel();
		buttons.add(closeButton);

		JPanel root = new JPanel(new BorderLayout(0, 10));
		root.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		root.add(text, BorderLayout.CENTER);
		root.add(buttons, BorderLayout.SOUTH);
		setContentPane(root);

		// Injection runs after every named component has been created and added, so their texts
		// are set before pack sizes the dialog around them.
		resourceMap.injectComponents(this);
		setTitle(resourceMap.getString("title"));
		setResizable(false);
		pack();
	}

	private JButton closeButton;
}
