// Stands in for the applet viewer (a browser's plug-in) that hosts RSol: it shows the applet in a
// Frame, hands it an AppletStub and an AppletContext, and on close prints getState(), which the
// next start takes back as the "game" parameter. It does the host's part and no more.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;

public class RSolViewer implements AppletStub, AppletContext {

    private final String game;
    private final URL codeBase;

    RSolViewer(String game) throws MalformedURLException {
        this.game = game;
        // The folder or jar that holds RSol.class, with the GIFs beside it
        codeBase = new URL(RSol.class.getResource("RSol.class"), "./");
    }

    /**
     * Opens a window holding a new RSol, with game as its "game" parameter (null for none), and
     * runs init() and start() once the window is displayable.
     */
    static RSol open(String game) throws MalformedURLException {
        final RSol applet = new RSol();
        applet.setStub(new RSolViewer(game));
        final Frame frame = new Frame(applet.getAppletInfo());
        frame.add(applet);
        frame.setSize(620, 520);
        frame.setVisible(true);
        applet.init();
        applet.start();
        frame.validate();
        return applet;
    }

    public static void main(String[] args) throws MalformedURLException {
        final RSol applet = open(args.length > 0 ? args[0] : null);
        ((Frame) applet.getParent()).addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                applet.stop();
                System.out.println(applet.getState());
                System.exit(0);
            }
        });
    }

    // AppletStub

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return codeBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        return "game".equals(name) ? game : null;
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
    }

    // AppletContext

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return null;
    }

    public void showDocument(URL url) {
    }

    public void showDocument(URL url, String target) {
    }

    public void showStatus(String status) {
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return null;
    }
}
