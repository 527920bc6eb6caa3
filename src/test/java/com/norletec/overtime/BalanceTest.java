/*
 * Robolectric tests that add Google accounts, launch the manifest's launcher activity and compare
 * a one-line text summary of the screen. Before each test, a local AppsScript server starts on a
 * free port and its URL goes into the system property "script". AsyncTask work runs inline, so
 * replies arrive during setup or after the main looper idles. The server's sheet changes persist
 * within one test, so successive sends build on each other.
 */
package com.norletec.overtime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.*;
import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import stubs.AppsScript;

@RunWith(RobolectricTestRunner.class)
public class BalanceTest {

    // The start (README), left out of plain `mvn test`: the stand-in script, then the phone.
    @RunWith(RobolectricTestRunner.class)
    public static class Phone {
        @Test
        public void start() throws Exception {
            new BalanceTest().startScript();
            System.out.println(show(BalanceTest.start(System.getProperty("accounts", "").split(","))));
        }
    }

    // The phone's accounts, then the manifest's launcher activity; requests run at once.
    static balance start(String... accounts) throws Exception {
        // Background work runs on the calling thread; only onPostExecute still waits on the main
        // looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        for (String name : accounts) {
            shadowOf(AccountManager.get(app)).addAccount(new Account(name, "com.google"));
        }
        return open(app.getPackageManager().getLaunchIntentForPackage("com.norletec.overtime"));
    }

    static <T extends Activity> T open(Intent intent) throws Exception {
        // setup() drives the activity through create, start and resume; the cast to T is unchecked
        // and follows the caller's target type.
        return (T) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    static String show(balance screen) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView balance = screen.findViewById(R.id.balance);
        // The colour keeps only RGB, e.g. 0xFF26C348 & 0xFFFFFF gives "#26C348"; an empty name and
        // balance give two spaces before it.
        return (dialog == null ? "" : ((TextView) dialog.findViewById(android.R.id.message)).getText() + ", cancelable " + shadowOf(dialog).isCancelable() + "\n")
                + screen.<TextView>findViewById(R.id.fio).getText() + " " + balance.getText().toString().trim() + String.format(" #%06X", balance.getCurrentTextColor() & 0xFFFFFF)
                + (screen.findViewById(R.id.ot).isEnabled() ? " OT" : "") + (screen.findViewById(R.id.ft).isEnabled() ? " FT" : "") + (screen.progressBar.isShown() ? " loading" : "");
    }

    HttpServer script;

    @Before
    public void startScript() throws Exception {
        // Port 0 lets the system choose a free port, read back below.
        script = AppsScript.start(0, "stubs/sheet.csv");
        System.setProperty("script", "http://127.0.0.1:" + script.getAddress().getPort() + "/exec");
    }

    @After
    public void stopScript() {
        script.stop(0);
    }

    @Test
    public void noWorkAccountShowsDialog() throws Exception {
        assertEquals("No work account (example.com) on this phone, cancelable false\n  #000000", show(start("me@gmail.com")));
    }

    @Test
    public void workAccountShowsItsRowGreen() throws Exception {
        assertEquals("Ivan Petrov 5 #26C348 OT FT", show(start("me@gmail.com", "ivan@example.com")));
    }

    @Test
    public void zeroHoursShowRedWithoutFreeTime() throws Exception {
        assertEquals("Olga Smirnova 0 #DB1140 OT", show(start("olga@example.com")));
    }

    @Test
    public void scriptDownShowsError() throws Exception {
        // With the server stopped, the request fails before any name is shown.
        script.stop(0);
        assertEquals(" error #000000", show(start("ivan@example.com")));
    }

    // Opens the screen behind button id as balance does and sends hours; returns the balance it was
    // handed, its reply, then balance's screen.
    static String send(int id, String hours) throws Exception {
        balance screen = start("ivan@example.com");
        screen.findViewById(id).performClick();
        SendOverTime send = open(shadowOf(screen).getNextStartedActivity());
        TextView balance = send.findViewById(R.id.balance);
        // Read before sending, untrimmed, so a trailing newline shows before ">".
        String handed = balance.getText() + "> ";
        send.<TextView>findViewById(R.id.hours).setText(hours);
        send.findViewById(R.id.send).performClick();
        // Runs the posted onPostExecute so the reply reaches the view.
        shadowOf(Looper.getMainLooper()).idle();
        // With no names, start() adds no accounts and reuses those added earlier in this test.
        return handed + balance.getText() + show(start());
    }

    @Test
    public void buttonsOpenSendScreensThatChangeHoursOrShowRefusal() throws Exception {
        // Cumulative on one sheet: 5 + 2 = 7, then 7 − 3 = 4, then an empty value is refused and 4
        // stays.
        assertEquals("5\n> 7\nIvan Petrov 7 #26C348 OT FT", send(R.id.ot, "2"));
        assertEquals("> 4\nIvan Petrov 4 #26C348 OT FT", send(R.id.ft, "3"));
        assertEquals("4\n> Hours must be a number\nIvan Petrov 4 #26C348 OT FT", send(R.id.ot, ""));
    }
}
