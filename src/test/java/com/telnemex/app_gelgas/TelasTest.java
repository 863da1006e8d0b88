/*
 * Runs every job the two feeding screens share, once on Operar2Activity and once on
 * Operar3Activity. The parameterized runner passes each name to the constructor before Bancada's
 * setup runs. Each test stores its records, starts the screen, then plays the panel with responder
 * and the operator with clicks and list choices. It checks both what the screen shows and what the
 * screen writes back through Realm.
 */
package com.telnemex.app_gelgas;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import models.Carga;
import models.Descarga;

/** The jobs that both screens offer, each run on both. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TelasTest extends Bancada {

    /**
     * "{0}" labels each run with its screen's class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> telas() {
        return List.of(new Object[]{"Operar2Activity"}, new Object[]{"Operar3Activity"});
    }

    public TelasTest(String tela) {
        // Must be set before iniciar, which resolves the screen from it.
        this.tela = tela;
    }

    /** A load of item A alone, 700 kg for 70 animals at 10 kg, tracked from 0 kg. */
    void carregarItemUnico() throws Exception {
        // The target for A is 1 share × (10 kg × 70) = 700 kg.
        iniciar(carga(novaCarga(new double[]{1}, lote("L", 10, 70))));
        primeiroQuadro(0, false);
        escolherItem(0);
    }

    /** The load of item A alone, recorded at its target: it is over, and offers the mixing times. */
    void concluirCarga() throws Exception {
        carregarItemUnico();
        // The weight reaches the target, and the click records it.
        responder(700);
        vista("btn_peso_item#").performClick();
        assertEquals("CARGA CONCLUÍDA", texto("txt_nome_item#"));
    }

    @Test
    public void cargaComReceita() throws Exception {
        // The shares are 20 and 80, and the lots give 300 + 400 = 700 kg in all.
        long id = novaCarga(new double[]{20, 80}, lote("L1", 10, 30), lote("L2", 8, 50));
        iniciar(carga(id));
        // The tare is taken at 1000, so item A's load counts from 1000.
        primeiroQuadro(1000, true);
        // Both items are offered at first.
        assertEquals(2, lista().getCount());
        escolher(0);
        assertEquals("EQUIPAMENTO POSICIONADO PARA CARREGAR O ITEM A?\n", texto(dialogo(), R.id.text_message));
        clicar(dialogo(), R.id.bt_alert_sim);
        responder(1000);
        // 20 kg of a 100 kg recipe, for lots of 10 kg × 30 and 8 kg × 50: 0.2 × 700 = 140 kg.
        assertEquals("A", texto("txt_nome_item#"));
        assertEquals("140", texto("btn_peso_item#"));
        // 1146 − 1000 = 146 kg loaded, 6 over the target, and the click records it.
        responder(1146);
        vista("btn_peso_item#").performClick();
        // The next frame brings up the list again, now with B only.
        responder(1146);
        assertEquals(1, lista().getCount());
        escolherItem(0);
        // B's target is 0.8 × 700 = 560, counted from 1146. At 1696, 550 is loaded and 10 is left.
        responder(1696);
        assertEquals("10", texto("btn_peso_item#"));
        // Recording while 10 kg short still ends the load.
        vista("btn_peso_item#").performClick();

        Carga gravada = cargaGravada(id);
        assertEquals(List.of("A", "B"), gravada.getItems());
        // Planned kg and loaded kg are kept side by side for each item.
        assertEquals(List.of(140, 560), gravada.getPesos_rec());
        assertEquals(List.of(146, 550), gravada.getPesos_car());
        assertEquals(2, gravada.getHora_inicial().size());
        assertEquals(2, gravada.getHora_final().size());
        assertEquals("CARGA CONCLUÍDA", texto("txt_nome_item#"));
        assertFalse(vista("btn_peso_item#").isShown());
        assertEquals("Carga finalizada.", ShadowToast.getTextOfLatestToast());
        // The mixing-time list follows, with seven choices.
        assertEquals(7, lista().getCount());
    }

    @Test
    public void faixaDeAvisoEAlarme() throws Exception {
        carregarItemUnico();
        // Turns on the lowering latch, bit 1, before the weight enters the warning band.
        assertTrue(bit(tocar("btdescefre#", ACTION_DOWN), 1));
        // 629 is still outside the band, and 630, 70 below the 700 target, is the first weight in
        // it.
        responder(629);
        assertEquals(R.drawable.redondo, shadowOf(vista("btn_peso_item#").getBackground()).getCreatedFromResId());
        responder(630);
        assertEquals(R.drawable.redondo_emergencia, shadowOf(vista("btn_peso_item#").getBackground()).getCreatedFromResId());
        assertTrue(shadowOf((Vibrator) atividade.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        int quadro = poll();
        // Entering the band drops the lowering latch at once, while the alarm bit is still down.
        assertFalse(bit(quadro, 1));
        assertFalse(bit(quadro, 12));
        // 500 ms on, the alarm bit flips; each frame still inside the band flips it again.
        assertTrue(bit(pollsAte(800), 12));
        responder(630);
        assertFalse(bit(pollsAte(800), 12));
        // At the target the alarm bit is up on the very next poll.
        responder(700);
        assertTrue(bit(poll(), 12));
        // After 3 s of reports at 700 the bit is down again.
        passar(3000, 700);
        assertFalse(bit(poll(), 12));
    }

    @Test
    public void tempoDeMistura() throws Exception {
        concluirCarga();
        // The panel goes on reporting the last item's target while the operator picks a time.
        passar(4000, 700);
        escolher(0);
        passar(1000, 700);
        // 1 s after choosing the first time, the countdown reads 0:2 and then its last digit.
        assertTrue(texto(dialogo(), R.id.tv_aguarde).startsWith("Tempo restante:\n0:2"));
        passar(28000, 700);
        // At 29.2 s after the choice (1 + 28 s, then a poll) there is no alarm yet. By 30 s the
        // dialog has closed and bit 12 is up, and 2 s later it is down.
        assertFalse(bit(poll(), 12));
        passar(800, 700);
        assertNull(dialogo());
        assertTrue(bit(poll(), 12));
        passar(2000, 700);
        assertFalse(bit(poll(), 12));
    }

    @Test
    public void tempoDeMisturaCancelado() throws Exception {
        concluirCarga();
        escolher(0);
        // Cancelling closes the countdown, and no alarm comes even 31 s later.
        clicar(dialogo(), R.id.cancelar);
        assertNull(dialogo());
        passar(31000, 700);
        assertFalse(bit(poll(), 12));
    }

    @Test
    public void pesoTotalEParcial() throws Exception {
        iniciar(carga(novaCarga(new double[]{1}, lote("L", 10, 70))));
        primeiroQuadro(1000, false);
        escolherItem(0);
        responder(1100);
        assertEquals("1100", texto("txt_peso_carregar#"));
        // The click switches to partial weight, which counts from the weight when the item was
        // chosen: 1100 − 1000 = 100.
        vista("txt_peso_carregar#").performClick();
        assertEquals("PESO PARCIAL", texto("txt_peso_total"));
        responder(1100);
        assertEquals("100", texto("txt_peso_carregar#"));
        // A second click switches back to the total.
        vista("txt_peso_carregar#").performClick();
        assertEquals("PESO TOTAL", texto("txt_peso_total"));
        responder(1100);
        assertEquals("1100", texto("txt_peso_carregar#"));
    }

    @Test
    public void pesagemLivre() throws Exception {
        // No load has id 0, so the screen weighs freely, with no item button.
        iniciar(carga(0));
        assertFalse(vista("btn_peso_item#").isShown());
        responder(500);
        assertEquals("500", texto("txt_peso_carregar#"));
        // A long click zeroes at the current weight: 700 − 500 = 200 afterwards. A second long
        // click zeroes again, at 700.
        vista("txt_peso_carregar#").performLongClick();
        responder(500);
        assertEquals("0", texto("txt_peso_carregar#"));
        responder(700);
        assertEquals("200", texto("txt_peso_carregar#"));
        vista("txt_peso_carregar#").performLongClick();
        responder(700);
        assertEquals("0", texto("txt_peso_carregar#"));
        // Free weighing never asks the tare question.
        assertNull(dialogo());
    }

    @Test
    public void descargaPorLotes() throws Exception {
        // L1 plans 40 × 12.5 = 500 and L4 plans 10 × 20 = 200. L2 has no animals and L3 no kg, so
        // only L1 and L4 are listed.
        long id = novaDescarga(lote("L1", 12.5, 40), lote("L2", 10, 0), lote("L3", 0, 10), lote("L4", 10, 20));
        iniciar(new Intent().putExtra("iscarga", false).putExtra("id_descarga", id));
        responder(3000);
        ListView lotes = lista();
        assertEquals(2, lotes.getCount());
        assertEquals("L4", lotes.getItemAtPosition(1));
        escolher(0);
        responder(3000);
        // 40 × 12.5 kg from 3000 leaves 2500.
        assertEquals("500", texto("btn_peso_item#"));
        // 3000 − 2490 = 510 unloaded, 10 over the plan.
        responder(2490);
        vista("btn_peso_item#").performClick();
        responder(2490);
        // L1 is done, so L4 is now at position 0.
        escolher(0);
        // L4 counts from 2490: 2490 − 2300 = 190.
        responder(2300);
        vista("btn_peso_item#").performClick();

        Descarga gravada = Realm.getDefaultInstance().where(Descarga.class).equalTo("id", id).findFirst();
        assertEquals(List.of("L1", "L4"), gravada.getLotes());
        assertEquals(List.of(40, 20), gravada.getAnimais());
        assertEquals(List.of(500, 200), gravada.getPesos_car());
        assertEquals(List.of(510, 190), gravada.getPesos_des());
        assertEquals(2, gravada.getHora_final().size());
        // Completing the unload sets its load's status to 1.
        assertEquals(1, gravada.getC().getStatus());
        assertEquals("DESCARGA CONCLUÍDA", texto("txt_nome_item#"));
        assertEquals("Descarga finalizada.", ShadowToast.getTextOfLatestToast());
        // The run is over: the weight, still in the last lot's band, sounds no alarm.
        responder(2300);
        assertFalse(bit(pollsAte(800), 12));
    }

    @Test
    public void descargaSemLote() throws Exception {
        // An unload with no lots shows the weight only.
        iniciar(new Intent().putExtra("iscarga", false).putExtra("semlote", true));
        responder(800);
        assertEquals("800", texto("txt_peso_carregar#"));
        assertFalse(vista("btn_peso_item#").isShown());
        assertNull(dialogo());
    }

    @Test
    public void controles() throws Exception {
        iniciar(carga(0));
        // Bit 0 is set only while the button is held.
        assertTrue(bit(tocar("btsobefre#", ACTION_DOWN), 0));
        assertFalse(bit(tocar("btsobefre#", ACTION_UP), 0));
        // Lowering is a latch: bit 1 stays set after the release.
        tocar("btdescefre#", ACTION_DOWN);
        tocar("btdescefre#", ACTION_UP);
        assertTrue(bit(poll(), 1));
        // While the fresa-lowering latch is on, the axle doesn't move.
        assertFalse(bit(tocar("btsobeeixo#", ACTION_DOWN), 2));
        tocar("btsobeeixo#", ACTION_UP);
        // A second press clears the latch.
        assertFalse(bit(tocar("btdescefre#", ACTION_DOWN), 1));
        assertTrue(bit(tocar("btsobeeixo#", ACTION_DOWN), 2));
        // The axle's two directions exclude each other.
        int quadro = tocar("btdesceeixo#", ACTION_DOWN);
        assertTrue(bit(quadro, 3));
        assertFalse(bit(quadro, 2));
        assertTrue(bit(poll(), 3));
        assertFalse(bit(tocar("btdesceeixo#", ACTION_UP), 3));
    }

    @Test
    public void estadoDoPainel() throws Exception {
        iniciar(carga(0));
        // State bits 5 = bits 0 and 2, so the raise buttons show pressed and the lower ones don't.
        responder("20,20,500,5,0");
        assertEquals("500", texto("txt_peso_carregar#"));
        assertTrue(vista("btsobefre#").isPressed());
        assertFalse(vista("btdescefre#").isPressed());
        assertTrue(vista("btsobeeixo#").isPressed());
        assertFalse(vista("btdesceeixo#").isPressed());
        String[] erros = {"VOLTAGEM BAIXA!", "VOLTAGEM ALTA!", "ERRO COMUNICAÇÃO[3]!", "CURTO NA PLACA!"};
        // Error codes 1 to 4 in the fifth field each show their own text.
        for (int erro = 1; erro <= 4; erro++) {
            responder("20,20,500,0," + erro);
            assertTrue(vista("txt_erro#").isShown());
            assertEquals(erros[erro - 1], texto("txt_erro#"));
        }
        // A one-field frame shows a communication error carrying that field.
        responder("999");
        assertEquals("ERRO COMUNICAÇÃO[999]!", texto("txt_erro#"));
        // "6O0" is not a number, so the last weight, 500, stays shown.
        responder("20,20,6O0,0,0");
        assertEquals("500", texto("txt_peso_carregar#"));
    }

    @Test
    public void vigiaDeConexao() throws Exception {
        iniciar(carga(0));
        // With no answers, nine ticks (1.8 s) bring no dialog, and eleven (2.2 s) bring the
        // connection error.
        for (int i = 0; i < 9; i++) {
            tick();
        }
        assertNull(dialogo());
        tick();
        tick();
        assertTrue(texto(dialogo(), android.R.id.message).startsWith("ERRO DE CONEXÃO"));
        // Drains the frames sent before the dialog; after that no poll goes out while the dialog
        // is shown.
        quadro();
        assertEquals(-1, poll());
        // The positive button resumes polling.
        clicar(dialogo(), android.R.id.button1);
        assertTrue(poll() >= 0);
        // Another 11 unanswered ticks bring the dialog back, and its negative button ends the
        // screen.
        for (int i = 0; i < 11; i++) {
            tick();
        }
        clicar(dialogo(), android.R.id.button2);
        assertTrue(atividade.isFinishing());
    }

    @Test
    public void sinalFraco() throws Exception {
        iniciar(carga(0));
        // -80 dBm counts as weak, and -79 dBm does not.
        sinal(-80);
        tick();
        assertTrue(vista("txt_erro#").isShown());
        assertEquals("SINAL Wi-Fi FRACO", texto("txt_erro#"));
        sinal(-79);
        tick();
        assertFalse(vista("txt_erro#").isShown());
        // A panel error still shows while the signal is good.
        responder("20,20,0,0,2");
        tick();
        assertTrue(vista("txt_erro#").isShown());
    }

    @Test
    public void sair() throws Exception {
        iniciar(carga(0));
        ArrayList<View> sair = new ArrayList<>();
        // The exit button is found by its text.
        atividade.getWindow().getDecorView().findViewsWithText(sair, "SAIR", View.FIND_VIEWS_WITH_TEXT);
        sair.get(0).performClick();
        assertEquals("DESEJA SAIR?\n", texto(dialogo(), R.id.text_message));
        clicar(dialogo(), R.id.bt_alert_nao);
        assertNull(dialogo());
        assertFalse(atividade.isFinishing());
        sair.get(0).performClick();
        clicar(dialogo(), R.id.bt_alert_sim);
        assertTrue(atividade.isFinishing());
    }

    @Test
    public void pausaERetorno() throws Exception {
        iniciar(carga(0));
        controller.pause();
        // This bind succeeds only because the screen freed port 6554 on pause.
        new DatagramSocket(6554).close();
        quadro();
        // No poll goes out while the screen is paused.
        assertEquals(-1, poll());
        controller.resume();
        // Resuming restarts both polling and listening, as the weight of 321 then shows.
        assertTrue(poll() >= 0);
        responder(321);
        assertEquals("321", texto("txt_peso_carregar#"));
    }
}
