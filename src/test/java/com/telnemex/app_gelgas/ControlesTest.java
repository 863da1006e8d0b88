/*
 * Checks the controls that only one of the two screens has. Operar2Activity has raise and lower
 * buttons on bits 4 and 5 and one output on bit 8. Operar3Activity has two outputs, on bits 8 and
 * 10. Each button press is checked in the frame it sends, and each button's pressed look is
 * checked against the state bits that the panel reports.
 */
package com.telnemex.app_gelgas;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The controls that one screen has and the other hasn't, and their state from the panel. */
@RunWith(RobolectricTestRunner.class)
public class ControlesTest extends Bancada {

    /**
     * An unload with no lots opens with no list and no question, so no dialog stands in front of
     * the controls.
     */
    private static final Intent DESCARGA_SEM_LOTE = new Intent().putExtra("iscarga", false).putExtra("semlote", true);

    @Test
    public void comportaELigaDoOperar2() throws Exception {
        tela = "Operar2Activity";
        iniciar(DESCARGA_SEM_LOTE);
        assertTrue(bit(tocar("btsobecomp2", ACTION_DOWN), 4));
        // The two directions exclude each other: lowering clears the raising bit in the same
        // frame.
        int quadro = tocar("btdescecomp2", ACTION_DOWN);
        assertTrue(bit(quadro, 5));
        assertFalse(bit(quadro, 4));
        assertFalse(bit(tocar("btdescecomp2", ACTION_UP), 5));
        assertTrue(bit(tocar("bt_liga2", ACTION_DOWN), 8));
        // The output's bit stays set on the following poll; it is a latch, not a held press.
        assertTrue(bit(poll(), 8));
        assertFalse(bit(tocar("bt_desliga2", ACTION_DOWN), 8));

        // 272 = 256 + 16, so bits 8 and 4 are set: raising and the output show pressed, and the
        // off button doesn't.
        responder("20,20,0,272,0");
        assertTrue(vista("btsobecomp2").isPressed());
        assertTrue(vista("bt_liga2").isPressed());
        assertFalse(vista("bt_desliga2").isPressed());
        responder("20,20,0,0,0");
        assertFalse(vista("bt_liga2").isPressed());
        assertTrue(vista("bt_desliga2").isPressed());
    }

    @Test
    public void duasSaidasDoOperar3() throws Exception {
        tela = "Operar3Activity";
        iniciar(DESCARGA_SEM_LOTE);
        int quadro = tocar("bt_liga3_1", ACTION_DOWN);
        assertTrue(bit(quadro, 8));
        assertFalse(bit(quadro, 10));
        // Only one output is on at a time: switching on the second clears bit 8.
        quadro = tocar("bt_liga3_2", ACTION_DOWN);
        assertTrue(bit(quadro, 10));
        assertFalse(bit(quadro, 8));
        assertTrue(bit(poll(), 10));
        assertFalse(bit(tocar("bt_desliga3_2", ACTION_DOWN), 10));
        tocar("bt_liga3_1", ACTION_DOWN);
        assertFalse(bit(tocar("bt_desliga3_1", ACTION_DOWN), 8));

        // 1024 is bit 10 alone, so the second output shows on and the first shows off.
        responder("20,20,0,1024,0");
        assertTrue(vista("bt_liga3_2").isPressed());
        assertFalse(vista("bt_desliga3_2").isPressed());
        assertFalse(vista("bt_liga3_1").isPressed());
        assertTrue(vista("bt_desliga3_1").isPressed());
    }
}
