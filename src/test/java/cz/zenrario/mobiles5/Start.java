package cz.zenrario.mobiles5;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the stand-ins on loopback (sync server, web services, printer, scale), the app set up
 * for them as in its set-up dialogs, and the launcher under Robolectric as a new user meets it: the
 * login of a fresh install, the download of the sample company, the login of Jan Novák (password
 * 1234) and the menu. Each screen is printed (the texts of its views and of an open dialog) and
 * saved as target/start-&lt;n&gt;.png. Run: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	private int screen;

	@Test
	public void start() throws Exception {
		try (Company company = new Company("1").web().printer().scale(1.25)) {
			SetupComm comm = new SetupComm();
			comm.load();
			System.out.println("Handheld 1 set up for the sync server at " + comm.addr + ":" + comm.portDnl + ", web services at " + company.web.url()
					+ ", printer at 127.0.0.1:" + company.printer.port() + ", scale at 127.0.0.1:" + company.scale.port());
			ActMain act = Robolectric.buildActivity(ActMain.class).setup().get();
			show(act, "Fresh install: the login");
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ShadowDialog.getLatestDialog().dismiss();
			ListView menu = act.getListView();
			menu.performItemClick(null, 0, 0);
			show(act, "No data yet: the communication menu");
			menu.performItemClick(null, 0, 0);
			Company.finish();
			show(act, "Downloaded: the login");
			AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) login.findViewById(R.id.etPassword)).setText("1234");
			login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			show(act, "Jan Novák logged in: the menu");
			assertEquals("Jan Novák", CoApp.user.nazev);
		}
	}

	/** Prints the texts of the activity and of its open dialog and saves them drawn as target/start-<n>.png. */
	private void show(ActMain act, String title) throws Exception {
		screen++;
		shadowOf(Looper.getMainLooper()).idle();
		View root = act.getWindow().getDecorView();
		Dialog dlg = ShadowDialog.getLatestDialog();
		View dlgRoot = dlg != null && dlg.isShowing() ? dlg.getWindow().getDecorView() : null;
		System.out.println("\n== " + screen + ". " + title + " ==");
		for (String s : texts(root, new ArrayList<String>()))
			System.out.println("  " + s);
		if (dlgRoot != null) {
			System.out.println("  [dialog]");
			for (String s : texts(dlgRoot, new ArrayList<String>()))
				System.out.println("    " + s);
		}

		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		root.draw(canvas);
		if (dlgRoot != null) {
			canvas.drawColor(Color.argb(128, 0, 0, 0));
			canvas.translate((root.getWidth() - dlgRoot.getWidth()) / 2f, (root.getHeight() - dlgRoot.getHeight()) / 2f);
			dlgRoot.draw(canvas);
		}
		String file = "target/start-" + screen + ".png";
		try (OutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  (" + file + ")");
	}

	/** The texts shown by the view and its children, in order. */
	private static List<String> texts(View v, List<String> res) {
		if (!v.isShown())
			return res;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			res.add((v instanceof EditText ? "[" + ((TextView) v).getText() + "]" : ((TextView) v).getText().toString()));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), res);
		return res;
	}
}
