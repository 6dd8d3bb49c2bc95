/*
 * Checks that HelpActivity and HelpBuyActivity behave as accordions. Each lists three rows, and
 * tapping a row shows or hides its answer and swaps the arrow image. checkAccordion takes the
 * screen class and the expected question and answer of the second row.
 */
package cc.polka.ticketeaolimpia.Views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cc.polka.ticketeaolimpia.R;
import cc.polka.ticketeaolimpia.ServerTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HelpActivityTest extends ServerTestCase {

    /**
     * The checks work on row 1. The answer view is fetched once, before any click, so every later
     * assertion reads the same view as it toggles.
     */
    private void checkAccordion(Class<? extends ListActivity> screen, String question, String answer) throws Exception {
        ListView list = Robolectric.setupActivity(screen).getListView();
        waitFor(() -> list.getAdapter() != null);
        shadowOf(list).populateItems();
        assertEquals(3, list.getCount());
        View row = list.getChildAt(1);
        TextView text = row.findViewById(R.id.answer);
        assertEquals(question, ((TextView) row.findViewById(R.id.question)).getText().toString());
        assertEquals(View.GONE, text.getVisibility());

        list.performItemClick(row, 1, 1);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(answer, text.getText().toString());
        ImageView arrow = row.findViewById(R.id.arrow);
        // getCreatedFromResId tells which drawable resource the arrow holds, here the selected
        // arrow while the row is open.
        assertEquals(R.drawable.acordion_arrow_selected, shadowOf(arrow.getDrawable()).getCreatedFromResId());
        // A second click on the same row closes it again and restores the default arrow.
        list.performItemClick(row, 1, 1);
        assertEquals(View.GONE, text.getVisibility());
        assertEquals(R.drawable.acordion_arrow_default, shadowOf(arrow.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void helpAndHowToBuyRowsOpenAndCloseTheirAnswers() throws Exception {
        logIn(register("3100001"));
        checkAccordion(HelpActivity.class, "¿Qué hago si olvidé mi contraseña?",
                "Toca Recuperar contraseña e ingresa tu cédula; te enviaremos un email.");
        checkAccordion(HelpBuyActivity.class, "¿Qué medios de pago aceptan?", "Efectivo y tarjetas de crédito o débito.");
    }
}
