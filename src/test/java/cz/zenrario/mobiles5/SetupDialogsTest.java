/*
 * Opens three set-up dialogs on a bare Robolectric activity and drives them only through their
 * views. The communication dialog's positive button stores the typed address and port, and a fresh
 * SetupComm reads them back through load(). The navigation dialog, given size 26, starts with
 * Medium checked, and choosing Other and then size-up shows 27. The colours dialog opens with an
 * item already selected in its done-colour spinner.
 */
package cz.zenrario.mobiles5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The set-up dialogs open on their layouts and work through their views. */
@RunWith(RobolectricTestRunner.class)
public class SetupDialogsTest {

	@Test
	public void setupDialogsWorkThroughTheirViews() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();

		DlgSetupComm comm = new DlgSetupComm(act);
		comm.show();
		((EditText) comm.findViewById(R.id.etIPaddr)).setText("127.0.0.1");
		((EditText) comm.findViewById(R.id.etIPportDnl)).setText("5001");
		comm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(comm.isShowing());
		SetupComm saved = new SetupComm();
		saved.load();
		assertEquals("127.0.0.1", saved.addr);
		assertEquals(5001, saved.portDnl);

		DlgSetupNavig navig = new DlgSetupNavig(act, 26, null);
		navig.show();
		assertTrue(((RadioButton) navig.findViewById(R.id.rbMedium)).isChecked());
		navig.findViewById(R.id.rbOther).performClick();
		assertFalse(((RadioButton) navig.findViewById(R.id.rbMedium)).isChecked());
		navig.findViewById(R.id.btnSizeUp).performClick();
		assertEquals("27", ((EditText) navig.findViewById(R.id.etSize)).getText().toString());

		DlgSystemColors colors = new DlgSystemColors(act);
		colors.show();
		assertNotNull(((Spinner) colors.findViewById(R.id.spColorDone)).getSelectedItem());
	}
}
