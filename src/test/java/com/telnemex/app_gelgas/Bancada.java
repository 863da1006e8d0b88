/*
 * Each test sets tela and then calls iniciar. Before that, abrirPainel has already bound the panel
 * socket and set a good Wi-Fi signal. Records are stored through Realm with ids from one static
 * counter. The test plays the panel through responder, which sends a frame and runs the main
 * looper until the screen has taken it. Time moves only through tick and poll, which advance the
 * looper's clock so the screen polls, and quadro reads back the frames the screen sent. tocar,
 * clicar and escolher act as the operator.
 */
package com.telnemex.app_gelgas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmObject;
import models.Carga;
import models.Descarga;
import models.Item;
import models.Lote;
import models.Receita;
import models.Trato;

/**
 * What the tests share: a screen started as Android starts it, records put in through Realm, and the
 * test standing in for the panel over UDP on 127.0.0.1 and for the operator at the dialogs.
 */
abstract class Bancada {

    /**
     * One counter for every test in the JVM. It starts at 1, so no stored load ever has id 0, and
     * carga(0) relies on that to open free weighing.
     */
    private static long proximoId = 1;

    /** The screen's class name: Operar2Activity or Operar3Activity. */
    String tela;
    ActivityController<? extends Activity> controller;
    Activity atividade;
    /**
     * Bound before each test and closed after it; this socket receives the frames that the screen
     * sends to the panel.
     */
    DatagramSocket painel;

    @Before
    public void abrirPainel() throws Exception {
        // Binds the loopback address at the port given by painel.porta, the same property Client
        // reads. The property must be set, or getInteger returns null and the unboxing throws.
        painel = new DatagramSocket(Integer.getInteger("painel.porta"), InetAddress.getLoopbackAddress());
        // A good signal by default: -50 dBm, well above the -80 that sinalFraco shows as weak.
        sinal(-50);
    }

    @After
    public void fechar() {
        // controller stays null when a test fails before iniciar.
        if (controller != null) {
            // pause is the step that frees the screen's port 6554, as pausaERetorno checks.
            controller.pause().stop().destroy();
        }
        painel.close();
    }

    void iniciar(Intent intent) throws Exception {
        controller = abrir(tela, intent);
        atividade = controller.get();
    }

    /** Starts the screen with that class name, as Android starts it. */
    static ActivityController<? extends Activity> abrir(String tela, Intent intent) throws Exception {
        // setup() drives the activity through create, start and resume, and the class name is
        // resolved in Bancada's own package.
        return Robolectric.buildActivity(
                Class.forName(Bancada.class.getPackage().getName() + "." + tela).asSubclass(Activity.class), intent).setup();
    }

    static Intent carga(long codigo) {
        // iscarga true with the load's id; codigo 0 matches no stored load.
        return new Intent().putExtra("iscarga", true).putExtra("codigo", codigo);
    }

    static Lote lote(String nome, double kg, int animais) {
        Lote lote = new Lote();
        lote.setNome(nome);
        lote.setPeso(kg);
        lote.setAnimais(animais);
        return lote;
    }

    /** Puts in a load of the items A, B, … with those kg per animal, for the lots; returns its id. */
    static long novaCarga(double[] kg, Lote... lotes) {
        Receita receita = new Receita();
        for (int i = 0; i < kg.length; i++) {
            Item item = new Item();
            // Items are named by their index: 0 gives A and 1 gives B.
            item.setNome(String.valueOf((char) ('A' + i)));
            receita.getItems().add(item);
            // Each item's kg is appended beside it, so the indexes stay aligned. An empty kg array
            // gives a recipe with no items, which novaDescarga uses.
            receita.getPesos().add(kg[i]);
        }
        Trato trato = new Trato();
        trato.setReceita(receita);
        trato.getLotes().addAll(List.of(lotes));
        Carga carga = new Carga();
        // The id is set before the copy, because copyToRealm stores a copy and the tests find the
        // record again only by this id.
        carga.setId(proximoId);
        carga.setTrato(trato);
        guardar(carga);
        // Returns the id it used, then moves the counter on.
        return proximoId++;
    }

    /** Puts in an unload of a load for the lots; returns its id. */
    static long novaDescarga(Lote... lotes) {
        Descarga descarga = new Descarga();
        // The load takes one id and the unload the next: with the counter at 5, the load gets 5
        // and the unload gets 6.
        descarga.setC(cargaGravada(novaCarga(new double[0], lotes)));
        descarga.setId(proximoId);
        guardar(descarga);
        return proximoId++;
    }

    private static void guardar(RealmObject registro) {
        Realm realm = Realm.getDefaultInstance();
        // copyToRealm needs an open transaction; each record is written in its own transaction.
        realm.beginTransaction();
        realm.copyToRealm(registro);
        realm.commitTransaction();
    }

    static Carga cargaGravada(long id) {
        // Gives null when no load has that id.
        return Realm.getDefaultInstance().where(Carga.class).equalTo("id", id).findFirst();
    }

    /** The view of the screen with that id name; "#" stands for the screen's number, 2 or 3. */
    <T extends View> T vista(String nome) {
        // For example, with tela "Operar3Activity" the non-digits are stripped to "3", so
        // "btn_peso_item#" becomes "btn_peso_item3".
        return vista(atividade, nome.replace("#", tela.replaceAll("\\D", "")));
    }

    /** The view of that screen with that id name. */
    static <T extends View> T vista(Activity tela, String nome) {
        return tela.findViewById(tela.getResources().getIdentifier(nome, "id", tela.getPackageName()));
    }

    String texto(String nome) {
        return ((TextView) vista(nome)).getText().toString();
    }

    /** The Wi-Fi signal that the host reports, in dBm. */
    static void sinal(int rssi) {
        // Builds a WifiInfo with that RSSI and installs it as the WifiManager's connection info;
        // the screen reads it on its next tick.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setRssi(rssi);
        Context contexto = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) contexto.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    /** Sends a datagram to the screen's port 6554, as the panel does, and lets the screen take it. */
    void responder(String quadro) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs any work already queued first, so that a pending task cannot be taken for the
        // datagram's message.
        looper.idle();
        byte[] bytes = quadro.getBytes(StandardCharsets.US_ASCII);
        painel.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), 6554));
        // Waits up to 2 s of real time for the Server thread to post its message. The looper stays
        // idle until that message arrives, so the first pending task is the datagram.
        for (long limite = System.currentTimeMillis() + 2000; looper.isIdle(); Thread.sleep(1)) {
            if (System.currentTimeMillis() > limite) {
                fail("the screen took no datagram");
            }
        }
        // Runs the posted message, which brings the frame to the screen.
        looper.idle();
    }

    void responder(int peso) throws Exception {
        // The weight goes in the third field, the state bits (here none) in the fourth and the
        // error code (here none) in the fifth, as estadoDoPainel shows.
        responder("20,20," + peso + ",0,0");
    }

    /** Moves the screen's clock on by one 200 ms poll. */
    void tick() {
        // idleFor runs every task that falls due in those 200 ms, so each call gives exactly one
        // poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Moves the clock on by ms, answering every poll with that weight, as a live panel does. */
    void passar(long ms, int peso) throws Exception {
        // Rounds up to whole polls: 3000 ms gives 15 rounds and 900 ms gives 5.
        for (long t = 0; t < ms; t += 200) {
            tick();
            responder(peso);
        }
        // Drains the frames these rounds sent, so the next poll or quadro reads only newer ones.
        quadro();
    }

    /** Moves the clock on by one poll, and returns the bits of the frame that it sent. */
    int poll() throws Exception {
        tick();
        return quadro();
    }

    /** Polls for ms with no answer, and returns the bits of the last frame. */
    int pollsAte(long ms) throws Exception {
        // Stays -1 when ms is 0 or less, because then no poll runs.
        int quadro = -1;
        for (long t = 0; t < ms; t += 200) {
            quadro = poll();
        }
        return quadro;
    }

    /** Touches the control button, and returns the bits of the frame that the touch sent. */
    int tocar(String botao, int acao) throws Exception {
        // The event's down time and event time are 0 and it lands at 0,0; the screen's touch
        // handlers react to the action alone.
        vista(botao).dispatchTouchEvent(MotionEvent.obtain(0, 0, acao, 0, 0, 0));
        return quadro();
    }

    /** The bits of the last frame that the screen sent, or -1 when it sent none. */
    int quadro() throws Exception {
        int bits = -1;
        // The first frame gets 1 s to arrive; after each frame the wait drops to 100 ms, so the
        // loop ends soon after the last one.
        painel.setSoTimeout(1000);
        try {
            while (true) {
                DatagramPacket pacote = new DatagramPacket(new byte[64], 64);
                painel.receive(pacote);
                String quadro = new String(pacote.getData(), 0, pacote.getLength(), StandardCharsets.US_ASCII);
                // Every frame must have this shape; for example, "10,10,256,1,C" gives 256.
                assertTrue(quadro, quadro.matches("10,10,\\d+,1,C"));
                bits = Integer.parseInt(quadro.split(",")[2]);
                painel.setSoTimeout(100);
            }
        } catch (SocketTimeoutException e) {
            // The timeout is the normal way out of the loop; it returns the bits of the last
            // frame, or -1 if none came.
            return bits;
        }
    }

    boolean bit(int quadro, int bit) {
        // A -1 from quadro means no frame came, so the bit test fails on it instead of reading
        // bits of -1.
        assertTrue("no frame", quadro >= 0);
        return (quadro >> bit & 1) == 1;
    }

    /** The dialog in front. */
    static Dialog dialogo() {
        List<Dialog> dialogos = ShadowDialog.getShownDialogs();
        // Scans from the dialog shown last back to the first and returns the first one still
        // showing, or null.
        for (int i = dialogos.size() - 1; i >= 0; i--) {
            if (dialogos.get(i).isShowing()) {
                return dialogos.get(i);
            }
        }
        return null;
    }

    static String texto(Dialog dialogo, int id) {
        return ((TextView) dialogo.findViewById(id)).getText().toString();
    }

    static void clicar(Dialog dialogo, int id) {
        dialogo.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list of the alert dialog in front (AndroidX's or the framework's). */
    static ListView lista() throws Exception {
        Dialog dialogo = dialogo();
        // Called by reflection because AndroidX's AlertDialog and the framework's are different
        // classes that both have getListView.
        return (ListView) dialogo.getClass().getMethod("getListView").invoke(dialogo);
    }

    static void escolher(int posicao) throws Exception {
        ListView lista = lista();
        // The position is passed as the row id too.
        lista.performItemClick(null, posicao, posicao);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first frame of a load with a recipe, and the operator's answer to its tare question. */
    void primeiroQuadro(int peso, boolean tarar) throws Exception {
        responder(peso);
        // The first weight frame of a load with a recipe asks the tare question.
        assertEquals("DESEJA TARAR?", texto(dialogo(), R.id.text_message));
        clicar(dialogo(), tarar ? R.id.bt_alert_sim : R.id.bt_alert_nao);
    }

    /** Chooses the item at that place of the list, and confirms that the machine is positioned. */
    void escolherItem(int posicao) throws Exception {
        escolher(posicao);
        // Choosing an item brings up the question whether the machine is positioned; yes confirms
        // it.
        clicar(dialogo(), R.id.bt_alert_sim);
    }
}
