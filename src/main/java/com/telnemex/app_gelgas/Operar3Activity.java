/*
 * Runs an operator screen that drives a remote weighing and motor panel over Wi-Fi, either loading
 * recipe items or unloading feed to lots, and guides each step by the weight it reads back. While
 * the screen is resumed, a runnable on `handler` sends the current button bits through `Client`
 * every 200 ms and checks the Wi-Fi signal. A `Server` on port 6554 passes each reply to
 * `handleMessage` through `mainHandler`, and `atualiza` parses the reply into weight, panel state
 * and error code. With a recipe or lot list, a weight-driven state machine in `bloqueioSePeso`
 * opens the choice dialogs, computes a target reading and raises the alarm near it. Each item the
 * operator confirms is appended to the Realm `Carga` or `Descarga` record. `onResume` starts the
 * server and the poll, `onPause` stops both, and the Realm instance lives from `onCreate` to
 * `onDestroy`.
 */
package com.telnemex.app_gelgas;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.os.Vibrator;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import conn.Client;
import conn.Server;

import io.realm.Realm;

import java.util.ArrayList;

import models.BitsPacote;
import models.Carga;
import models.Descarga;
import models.ItemDaReceita;
import models.Lote;

/**
 * Implements Handler.Callback so that `mainHandler`, built on the creating thread's looper, hands
 * every server message to `handleMessage` on that thread, where views can be touched.
 */
public class Operar3Activity extends AppCompatActivity implements Handler.Callback{

    Server ser;
    /**
     * `n` counts poll ticks since the last reply and reaches 10 after about 2 s of silence. The
     * motor flags hold 0 or 1 and are packed by `atualizaString`. `i` indexes the chosen item or
     * lot. `peso_tara` is subtracted from the raw reading in load mode. `alarme` is the alarm bit
     * flipped by the `alarme` timers. `vibra` limits the warning to one vibration per approach.
     * `erro` is the last controller error code.
     */
    int n = 0, sobefresa = 0, descefresa = 0, sobeeixo = 0, desceeixo = 0, liga1 = 0, liga2 = 0, i = 0 , peso_tara = 0, alarme = 0, vibra = 0, erro = 0;
    /**
     * `tarou` makes the tare question appear once per screen. `bloq_timer` stops the alarm timers
     * from being restarted on every reply. `semlote` and `semreceita` mark the free modes that
     * have no target weight.
     */
    boolean isCarga, tarou = false, bloq_timer = false, semlote, semreceita;
    /**
     * Parallel per-lot arrays for the load recipe, filled in the same order as the trato's lots so
     * that index j describes one lot.
     */
    double[] pesos;
    int[] animais;
    Dialog mDialog;
    Button tpeso, btpesoitem;
    SharedPreferences sharedPreferences;
    TextView txerro, tnomeitem, tpesoitem;
    Button btsobefre, btdescefre, btsobeeixo, btdesceeixo, btliga1, btdesliga1, btliga2, btdesliga2;
    Button[] buttons;
    long datainicio;
    Carga carga;
    ArrayList<ItemDaReceita> lista;
    WifiInfo w;
    WifiManager wifiManager;
    /**
     * `peso_objetivo` is the reading at which the current item is done. `peso_restante` is the
     * signed distance to that reading. `peso_chegar` first holds the weight at the moment
     * `alertaCheguei` opens and then the drift since that moment. `peso_tara_parcial` is the net
     * weight when the current item started.
     */
    int pesoTotal, peso_restante, peso_objetivo, n_animais, peso_chegar, peso_tara_parcial;
    String nomeitem;
    /**
     * `peso_item` is the target amount for the current item or lot. `kg_animal` is the item's
     * recipe kg in load mode and the lot's kg per animal in unload mode.
     */
    double peso_total_receita, peso_item, kg_animal;
    CountDownTimer timer, countDownTimer;
    ArrayList<Lote> lista_lotes = new ArrayList<>();
    Realm realm;
    Descarga descarga;
    /**
     * Starts at 0, so the first valid reply in a guided mode opens the item or lot choice.
     */
    short bloqueioSePeso = 0;
    TextView tv_aguarde, tv_peso_atual_parcial;
    /**
     * `libera_peso_total` is false while `alertaCheguei` is open, which freezes the weight
     * display. `total` picks the total or the partial display. `sirene` gates alarm bit 12 and is
     * cleared when the 3 s end-of-item alarm finishes.
     */
    boolean libera_peso_total = true,  total = true, sirene = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operar3);
        // Keeps the display on during operation.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Lifts StrictMode thread checks, so disk or network work started on the main thread is
        // not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        sharedPreferences = getSharedPreferences("app_gelgas", Context.MODE_PRIVATE);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        realm = Realm.getDefaultInstance();
        initViews();
        // The `iscarga` extra picks the mode. Load mode hides the esteira controls, and unload
        // mode hides the fresa controls.
        if(isCarga = getIntent().getBooleanExtra("iscarga", false)){
            LinearLayout ll = findViewById(R.id.ll3_esteira);
            ll.setVisibility(View.GONE);
            long id_carga = getIntent().getLongExtra("codigo", 0);
            // A `codigo` of 0 means free loading with no recipe, so the item name, target and
            // confirm button are hidden.
            if(semreceita = id_carga == 0){
                btpesoitem.setVisibility(View.INVISIBLE);
                tpesoitem.setVisibility(View.INVISIBLE);
                tnomeitem.setVisibility(View.INVISIBLE);
            }else {
                carga = realm.where(Carga.class).equalTo("id", id_carga).findFirst();
                pesos = new double[carga.getTrato().getLotes().size()];
                animais = new int[carga.getTrato().getLotes().size()];
                // Copies each lot's weight and animal count into `pesos` and `animais`.
                // `calculaPesos` uses them to spread each recipe item over the lots.
                for(int i = 0; i < carga.getTrato().getLotes().size(); i++){
                    Lote lote = carga.getTrato().getLotes().get(i);
                    pesos[i] = lote.getPeso();
                    animais[i] = lote.getAnimais();
                }
                for (int i : animais) {
                    n_animais += i;
                }
                lista = new ArrayList<>();
                // Items and weights are paired by index, so the recipe's item list must be at
                // least as long as its weight list.
                for (int i = 0; i < carga.getTrato().getReceita().getPesos().size(); i++) {
                    ItemDaReceita item = new ItemDaReceita();
                    item.setId_item(carga.getTrato().getReceita().getItems().get(i).getId());
                    item.setNome(carga.getTrato().getReceita().getItems().get(i).getNome());
                    double peso = carga.getTrato().getReceita().getPesos().get(i);
                    // The sum of all recipe weights becomes the denominator in `calculaPesos`,
                    // which turns each item's weight into a share of the whole recipe.
                    peso_total_receita += peso;
                    item.setKg(peso);
                    lista.add(item);
                }
            }
        }else {
            LinearLayout ll = findViewById(R.id.ll3_fresa);
            ll.setVisibility(View.GONE);
            if(!(semlote = getIntent().getBooleanExtra("semlote", false))){
                long ndescarga = getIntent().getLongExtra("id_descarga", 0);
                descarga = realm.where(Descarga.class).equalTo("id", ndescarga).findFirst();
                for(Lote lote: descarga.getC().getTrato().getLotes()){
                    System.out.println("nome lote: "+ lote.getNome());
                    System.out.println("kg lote: "+ lote.getPeso());
                    System.out.println("animais lote: "+ lote.getAnimais());
                    // Lots with no animals or no weight are left out, so they never appear in
                    // `selecionaLote`.
                    if(lote.getAnimais() > 0 && lote.getPeso() > 0){
                        lista_lotes.add(lote);
                    }
                }
            }else {
                btpesoitem.setVisibility(View.INVISIBLE);
                tpesoitem.setVisibility(View.INVISIBLE);
                tnomeitem.setVisibility(View.INVISIBLE);
            }
        }
        // Confirms the current item or lot and writes what was actually moved into the Realm
        // record, using the `peso_restante` from the most recent reply.
        btpesoitem.setOnClickListener(v -> {
            // Turns the siren bit back on after an earlier `alarme(2)` silenced it.
            sirene = true;
            if(isCarga){
                realm.beginTransaction();
                // These five lists are appended in one transaction, so the same index in each
                // describes one item.
                carga.getItems().add(nomeitem);
                carga.getPesos_rec().add((int) peso_item);
                carga.getPesos_car().add(calculaPesoCarga());
                carga.getHora_inicial().add(carga.hourConverted(datainicio));
                carga.getHora_final().add(carga.hourConverted(System.currentTimeMillis()));
                realm.commitTransaction();
                // `calculaPesos` has already removed the confirmed item, so an empty list means
                // this was the last one.
                if(lista.size() > 0){
                    bloqueioSePeso = 0;
                }else {
                    // State 3: no item is left, so the weight is no longer tracked.
                    bloqueioSePeso = 3;
                    tnomeitem.setText("CARGA CONCLUÍDA");
                    btpesoitem.setVisibility(View.INVISIBLE);
                    tpesoitem.setVisibility(View.INVISIBLE);
                    insereOpCarga();
                    // Clears any running alarm before the mixing-time choice opens.
                    bloq_timer = false;
                    alarme(0);
                    tempoMistura();
                }
            }else {
                realm.beginTransaction();
                descarga.getLotes().add(nomeitem);
                // `n_animais` here is the chosen lot's count, set by `calculaPesosDescarga`.
                descarga.getAnimais().add(n_animais);
                descarga.getPesos_car().add((int) peso_item);
                descarga.getPesos_des().add(calculaPesoDescarga());
                descarga.getHora_inicial().add(descarga.getC().hourConverted(datainicio));
                descarga.getHora_final().add(descarga.getC().hourConverted(System.currentTimeMillis()));
                realm.commitTransaction();
                // An empty `lista_lotes` means the last lot was just confirmed.
                if(lista_lotes.size() > 0){
                    bloqueioSePeso = 0;
                }else {
                    realm.beginTransaction();
                    // When its last lot is unloaded, the parent Carga gets status 1 inside its own
                    // transaction.
                    descarga.getC().setStatus(1);
                    realm.commitTransaction();
                    insereOpDescarga();
                    bloqueioSePeso = 3;
                    tnomeitem.setText("DESCARGA CONCLUÍDA");
                    btpesoitem.setVisibility(View.INVISIBLE);
                    tpesoitem.setVisibility(View.INVISIBLE);
                    bloq_timer = false;
                    alarme(0);
                }
            }
        });

        // A tap switches the display between total and partial weight, and only in recipe loading.
        // The label shows the mode just switched to.
        tpeso.setOnClickListener(v -> {
            if(isCarga && !semreceita){
                if(total = !total){
                    tv_peso_atual_parcial.setText("PESO TOTAL");
                }else {
                    tv_peso_atual_parcial.setText("PESO PARCIAL");
                }
            }
        });

        tpeso.setOnLongClickListener(v -> {
            if(semreceita){
                // Long-press tare exists only in free-weighing mode, and adds the current net
                // weight to the tare. With a recipe, taring goes through alertaTara and
                // alertaCheguei.
                peso_tara += pesoTotal;
            }
            return true;
        });

    }

    /**
     * Binds the views and routes every motor button through `pressionado`.
     */
    void initViews(){
        txerro = findViewById(R.id.txt_erro3);
        tnomeitem = findViewById(R.id.txt_nome_item3);
        tpeso = findViewById(R.id.txt_peso_carregar3);
        tpesoitem = findViewById(R.id.txt_peso_item3);
        btpesoitem = findViewById(R.id.btn_peso_item3);
        tv_peso_atual_parcial = findViewById(R.id.txt_peso_total);
        btsobefre = findViewById(R.id.btsobefre3);
        btdescefre = findViewById(R.id.btdescefre3);
        btsobeeixo = findViewById(R.id.btsobeeixo3);
        btdesceeixo = findViewById(R.id.btdesceeixo3);
        btliga1 = findViewById(R.id.bt_liga3_1);
        btliga2 = findViewById(R.id.bt_liga3_2);
        btdesliga1 = findViewById(R.id.bt_desliga3_1);
        btdesliga2 = findViewById(R.id.bt_desliga3_2);
        // Only the four motion buttons are in this array, and their order matches bits 0–3 of the
        // panel state that `atualiza` mirrors back onto them.
        buttons = new Button[]{
                btsobefre,
                btdescefre,
                btsobeeixo,
                btdesceeixo};

        btsobefre.setOnTouchListener(pressionado);
        btdescefre.setOnTouchListener(pressionado);
        btsobeeixo.setOnTouchListener(pressionado);
        btdesceeixo.setOnTouchListener(pressionado);
        btliga1.setOnTouchListener(pressionado);
        btdesliga1.setOnTouchListener(pressionado);
        btliga2.setOnTouchListener(pressionado);
        btdesliga2.setOnTouchListener(pressionado);
    }
    
    /**
     * Turns touches into motor flags and sends each change at once through `atualizaString`, ahead
     * of the next 200 ms poll. Fresa-up and the two axis buttons act only while held. Fresa-down
     * toggles on each press. Axis motion is refused while fresa-down is on. The two `liga` outputs
     * exclude each other, and each has its own off button.
     */
    private View.OnTouchListener pressionado = (v, event) -> {
        switch (v.getId()){
            case R.id.btsobefre3:
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    sobefresa = 1;
                    descefresa = 0;
                    atualizaString();
                    return true;
                }
                else if(event.getAction() == MotionEvent.ACTION_UP){
                    sobefresa = 0;
                    atualizaString();
                    return true;
                }
            case R.id.btdescefre3:
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    sobefresa = 0;
                    if(descefresa == 0){
                        descefresa = 1;
                    }else{
                        descefresa = 0;
                    }
                    atualizaString();
                    return true;
                }
            case R.id.btsobeeixo3:
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    if(descefresa == 0) {
                        sobeeixo = 1;
                    }
                    desceeixo = 0;
                    atualizaString();
                    return true;
                }
                else if(event.getAction() == MotionEvent.ACTION_UP){
                    sobeeixo = 0;
                    atualizaString();
                    return true;
                }
            case R.id.btdesceeixo3:
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    if(descefresa == 0) {
                        desceeixo = 1;
                    }
                    sobeeixo = 0;
                    atualizaString();
                    return true;
                }
                else if(event.getAction() == MotionEvent.ACTION_UP){
                    desceeixo = 0;
                    atualizaString();
                    return true;
                }
            case R.id.bt_liga3_1:
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    liga1 = 1;
                    liga2 = 0;
                    atualizaString();
                    return true;
                }
            case R.id.bt_desliga3_1:
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    liga1 = 0;
                    atualizaString();
                    return true;
                }
            case R.id.bt_liga3_2:
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    liga2 = 1;
                    liga1 = 0;
                    atualizaString();
                    return true;
                }
            case R.id.bt_desliga3_2:
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    liga2 = 0;
                    atualizaString();
                    return true;
                }
        }
        return false;
    };

    /**
     * Builds the command word by passing each flag to `BitsPacote.bitWrite` at a fixed bit
     * position: bits 0–3 for the motions, 8 and 10 for the two outputs, and 12 for the alarm. It
     * then sends the word as the third field of a "10,10,…,1,C" packet on a new `Client` thread.
     * The alarm bit is set only while `alarme` is 1 and `sirene` is still true.
     */
    public void atualizaString(){
        BitsPacote b = new BitsPacote();
        int bits = 0;
        bits = b.bitWrite(bits, 0, sobefresa==1);
        bits = b.bitWrite(bits, 1, descefresa==1);
        bits = b.bitWrite(bits, 2, sobeeixo==1);
        bits = b.bitWrite(bits, 3, desceeixo==1);
        bits = b.bitWrite(bits, 8, liga1==1);
        bits = b.bitWrite(bits, 10, liga2==1);
        bits = b.bitWrite(bits, 12, (alarme==1)&&(sirene));
        new Client("10,10,"+bits+",1,C").start();
    }


    /**
     * Any message from the server counts as a reply and resets the silence counter before the data
     * is parsed. Returning false leaves the message open to further handling.
     */
    public boolean handleMessage(Message msg) {
        n = 0;
        String data = (String)msg.obj;
        atualiza(data);
        return false;
    }

    /**
     * At −80 dBm or weaker, the weak-signal text is shown. It is hidden again only when the
     * controller reports no error, so an error text set by `atualiza` is not cleared here.
     */
    void erroSinal(int db){
        if (db <= -80) {
            txerro.setVisibility(View.VISIBLE);
            txerro.setText("SINAL Wi-Fi FRACO");
        }else if (erro<1){
            txerro.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Offers a one-time tare. Yes makes the current net weight the tare.
     */
    public void alertaTara(){
        Dialog dialog = new Dialog(this);
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_alert_add);
        TextView tv = dialog.findViewById(R.id.text_message);
        tv.setText("DESEJA TARAR?");
        EditText et = dialog.findViewById(R.id.et_alert);
        et.setVisibility(View.GONE);
        Button nao = dialog.findViewById(R.id.bt_alert_nao);
        Button sim = dialog.findViewById(R.id.bt_alert_sim);
        nao.setOnClickListener(v -> dialog.cancel());
        sim.setOnClickListener(v -> {
            peso_tara = pesoTotal;
            // Sets `pesoTotal` to 0 at once, so values read before the next reply already start
            // from the tare.
            pesoTotal = pesoTotal - peso_tara;
            dialog.cancel();
        });
        dialog.show();
    }

    /**
     * Throws NumberFormatException on non-numeric input, which `atualiza` catches to drop the
     * whole reply.
     */
    int toInt(String x){return Integer.parseInt(x);}

    /**
     * A valid reply is "20,20,weight,state,error" with at least five fields. Any other reply is
     * ignored, except one whose first field is "999", which is reported as a communication error.
     */
    public void atualiza(String data){
        String[] separa = data.split(",");
        if(separa.length >= 5 && separa[0].equals("20") && separa[1].equals("20")){
            int lido, estado, codErro;
            try {
                lido = toInt(separa[2]);
                estado = toInt(separa[3]);
                codErro = toInt(separa[4]);
            } catch (NumberFormatException e) {
                return;
            }
            if (isCarga) {
                // In load mode the displayed weight is net of the accumulated tare.
                pesoTotal = lido - peso_tara;
                if(!semreceita){
                    // bloqueioSePeso: 0 means an item must be chosen, 1 means the choice dialogs
                    // are open, 2 means the weight is tracked against peso_objetivo, 3 means the
                    // run is over.
                    if (bloqueioSePeso == 0) {
                        bloqueioSePeso = 1;
                        selecionaItem();
                    } else if (bloqueioSePeso == 2) {
                        // Counts down to the target. For example, a target of 1200 and a net of
                        // 1150 leave 50. At 0 or below, the 3 s alarm fires once.
                        peso_restante = peso_objetivo - pesoTotal;
                        if (peso_restante <= 0) {
                            btpesoitem.setBackgroundResource(R.drawable.redondo_emergencia);
                            if(!bloq_timer){
                                alarme(2);
                                bloq_timer = true;
                            }
                        } else if (peso_restante <= (peso_item / 10.0)) {
                            btpesoitem.setBackgroundResource(R.drawable.redondo_emergencia);
                            if(vibra == 0){
                                chamaVibrar();
                                descefresa = 0;
                                vibra = 1;
                            }
                            if(!bloq_timer){
                                alarme(1);
                                bloq_timer = true;
                            }
                        } else {
                            btpesoitem.setBackgroundResource(R.drawable.redondo);
                            vibra = 0;
                            // Leaving the warning zone re-arms both the vibration and the alarm
                            // for the next approach.
                            bloq_timer = false;
                            alarme(0);
                        }
                        btpesoitem.setText(String.valueOf(peso_restante));
                    }
                }
                // Runs after the item dialog on the first valid reply, so the tare question is
                // asked once per screen.
                if(!tarou && !semreceita) {
                    tarou = true;
                    alertaTara();
                }
            } else {
                // Unload mode uses the raw reading, with no tare.
                pesoTotal = lido;
                tpeso.setText(String.valueOf(pesoTotal));
                if (!semlote) {
                    if (bloqueioSePeso == 0) {
                        selecionaLote();
                        bloqueioSePeso = 1;
                    }
                    if (bloqueioSePeso == 2) {
                        // The target lies below the starting weight, so the remaining amount is
                        // the current reading minus the target. Example: starting at 3000 with a
                        // 500 lot gives a target of 2500, and a reading of 2550 leaves 50.
                        peso_restante = pesoTotal - peso_objetivo;
                        if (peso_restante <= 0) {
                            btpesoitem.setBackgroundResource(R.drawable.redondo_emergencia);
                            if(!bloq_timer){
                                alarme(2);
                                bloq_timer = true;
                            }
                        } else if (peso_restante <= peso_item / 10.0) {
                            btpesoitem.setBackgroundResource(R.drawable.redondo_emergencia);
                            if(vibra == 0){
                                chamaVibrar();
                                vibra = 1;
                            }
                            if(!bloq_timer){
                                alarme(1);
                                bloq_timer = true;
                            }
                        } else {
                            btpesoitem.setBackgroundResource(R.drawable.redondo);
                            vibra = 0;
                            bloq_timer = false;
                            alarme(0);
                        }
                        btpesoitem.setText(String.valueOf(peso_restante));
                    }
                }
            }
            // With the display unfrozen, shows either the total or the weight added since the
            // current item started.
            if(total){
                if (libera_peso_total) {
                    tpeso.setText(String.valueOf(pesoTotal));
                }
            }else {
                if (libera_peso_total) {
                    tpeso.setText(String.valueOf(pesoTotal - peso_tara_parcial));
                }
            }
            BitsPacote b = new BitsPacote();
            // Lights each motion button from the matching bit of the panel state, so the screen
            // shows what the controller reports and not only what was touched.
            for (int i = 0; i < buttons.length; i++)
            {
                buttons[i].setPressed(b.getBit(estado, i));
            }
            if(b.getBit(estado,8)){
                btliga1.setPressed(true);
                btdesliga1.setPressed(false);
            }
            else{
                btliga1.setPressed(false);
                btdesliga1.setPressed(true);
            }
            if(b.getBit(estado,10)){
                btliga2.setPressed(true);
                btdesliga2.setPressed(false);
            }
            else {
                btliga2.setPressed(false);
                btdesliga2.setPressed(true);
            }
            // Kept so that `erroSinal` does not hide a controller error.
            erro = codErro;
            // Codes 1 to 4 have their own texts. Other positive codes show the text but leave it
            // unchanged.
            if(codErro > 0){
                txerro.setVisibility(View.VISIBLE);
                if(codErro == 1){
                    txerro.setText("VOLTAGEM BAIXA!");
                }
                else if(codErro == 2){
                    txerro.setText("VOLTAGEM ALTA!");
                }
                else if(codErro == 3){
                    txerro.setText("ERRO COMUNICAÇÃO[3]!");
                }
                else if(codErro == 4){
                    txerro.setText("CURTO NA PLACA!");
                }
            }
        }
        else if(separa[0].equals("999")){
            txerro.setVisibility(View.VISIBLE);
            txerro.setText("ERRO COMUNICAÇÃO[999]!");
        }
    }

    /**
     * Lists the remaining recipe items. The operator must pick one, because the dialog cannot be
     * cancelled, and the pick goes on to `alertaCheguei`.
     */
    public void selecionaItem(){
        ContextThemeWrapper cw = new ContextThemeWrapper(this,R.style.AlertDialogTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(cw);
        builder.setCancelable(false);
        builder.setTitle("Escolha o item para carregar:");

        String[] itens = new String[lista.size()];
        int i = 0;
        for(ItemDaReceita itemDaReceita: lista){
            itens[i] = itemDaReceita.getNome();
            i++;
        }
        builder.setItems(itens, (dialog1, which) -> {
            // `this.i` is needed because the local `i` used to fill the names shadows the field.
            this.i = which;
            nomeitem = lista.get(which).getNome();
            alertaCheguei();
        });
        AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ListView listView = dialog.getListView();
        listView.setDivider(new ColorDrawable(Color.YELLOW));
        listView.setDividerHeight(3);
        dialog.show();
    }

    /**
     * Freezes the display and records the weight at the moment the question opens, so that any
     * change while the machine is positioned can be taken out. No sends the state back to 0, and
     * the item choice opens again on the next reply.
     */
    public void alertaCheguei(){
            libera_peso_total = false;
            peso_chegar = pesoTotal;
        Dialog dialog = new Dialog(this);
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_alert_add);
        TextView tv = dialog.findViewById(R.id.text_message);
        tv.setText("EQUIPAMENTO POSICIONADO PARA CARREGAR O ITEM "+ nomeitem +"?\n");
        EditText et = dialog.findViewById(R.id.et_alert);
        et.setVisibility(View.GONE);
        Button nao = dialog.findViewById(R.id.bt_alert_nao);
        nao.setText("NÃO");
        nao.setOnClickListener(v -> {
            bloqueioSePeso = 0;
            dialog.cancel();
        });
        Button sim = dialog.findViewById(R.id.bt_alert_sim);
        sim.setOnClickListener(v -> {
            // Any weight change while the dialog was open is folded into the tare. For example,
            // 200 at opening and 230 at yes gives a drift of 30, the tare grows by 30, and the net
            // weight goes back to 200.
            peso_chegar = pesoTotal - peso_chegar;
            peso_tara = peso_tara + peso_chegar;
            pesoTotal = pesoTotal - peso_chegar;
            calculaPesos();
            bloqueioSePeso = 2;
            libera_peso_total = true;
            // The net weight at the item's start becomes the base for the partial display.
            peso_tara_parcial = pesoTotal;
            dialog.cancel();
        });
        dialog.show();
    }

    /**
     * Spreads the chosen item over all lots by its share of the recipe, weighted by each lot's
     * per-animal amount and animal count. Example: item 20 kg in a 100 kg recipe, with one lot of
     * 50 animals at 10 gives 0.2 × 10 × 50 = 100. The target is that amount above the current net
     * weight.
     */
    public void calculaPesos(){
        datainicio = System.currentTimeMillis();
        kg_animal = lista.get(i).getKg();
        peso_item = 0;
        for (int j = 0; j < pesos.length; j++) {
            peso_item = peso_item + ((kg_animal / peso_total_receita) * pesos[j]) * animais[j];
        }
        peso_objetivo = (int) peso_item + pesoTotal;
        tnomeitem.setText(nomeitem);
        bloq_timer = false;
        // The item is removed only after it has been read, so it cannot be chosen again.
        lista.remove(i);
        alarme(0);
    }

    /**
     * Lists the remaining lots. Picking one sets the target, removes the lot and starts weight
     * tracking directly, with no positioning question.
     */
    public void selecionaLote(){
        ContextThemeWrapper cw = new ContextThemeWrapper(this, R.style.AlertDialogTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(cw);
        builder.setCancelable(false);
        builder.setTitle("Escolha o lote para descarregar:");
        String[] itens = new String[lista_lotes.size()];
        for(int i = 0; i < lista_lotes.size(); i++){
            itens[i] = lista_lotes.get(i).getNome();
        }

        builder.setItems(itens, (dialog1, which) -> {
            datainicio = System.currentTimeMillis();
            i = which;
            calculaPesosDescarga();
            lista_lotes.remove(i);
            bloqueioSePeso = 2;
        });
        AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ListView listView = dialog.getListView();
        listView.setDivider(new ColorDrawable(Color.YELLOW));
        listView.setDividerHeight(3);
        dialog.show();
    }

    /**
     * The lot amount is its animals times kg per animal, truncated. For example, 40 × 12.5 = 500,
     * taken off the current reading: 3000 becomes a target of 2500.
     */
    private void calculaPesosDescarga(){
        nomeitem = lista_lotes.get(i).getNome();
        n_animais = lista_lotes.get(i).getAnimais();
        kg_animal = lista_lotes.get(i).getPeso();
        peso_item = (int) (n_animais * kg_animal);
        peso_objetivo = (int) (pesoTotal - peso_item);
        tnomeitem.setText(nomeitem);
        bloq_timer = false;
        alarme(0);
    }

    /**
     * Turns the remaining distance into the amount actually unloaded. With `peso_item` 500, 20
     * still left gives 480 and 15 past the target gives 515. In the overshoot case the sign of
     * `peso_restante` is flipped as a side effect.
     */
    public int calculaPesoDescarga(){
        if(peso_restante<0) {
            peso_restante = peso_restante * -1;
            return ((int) peso_item + peso_restante);
        }
        return (int) peso_item - peso_restante;
    }

    private void insereOpDescarga() {
        Toast.makeText(getApplicationContext(),
                "Descarga finalizada.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Vibrates for 2 s and plays a tone, only in the guided modes. Any exception from the vibrator
     * or tone generator is swallowed.
     */
    public void chamaVibrar() {
        if((!semreceita && isCarga) || ((!semlote)&&(!isCarga))){
            try {
                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                v.vibrate(2000);
                ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                tg.startTone(100);
                tg.startTone(93, 2000);
                // Released once the 2 s tone is over.
                handler.postDelayed(tg::release, 2000);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Shown when the poll stops after 10 silent ticks. OK resets the counter and restarts the
     * poll, and an uptime of 500 ms has already passed, so it runs as soon as the looper reaches
     * it. FECHAR closes the screen.
     */
    private void alerta(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("ERRO DE CONEXÃO\n\nVerifique o Wifi e o painel. Desligue os dados móveis.\nSenha Wifi: 1234567890.\nPressione ok para continuar.");
        builder.setCancelable(false);
        builder.setPositiveButton("OK", (dialog, id) -> {
            n = 0;
            handler.postAtTime(runnable,500);
        });
        builder.setNegativeButton("FECHAR", (dialog, id) -> finish());
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.CYAN);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.CYAN);
    }

    public void insereOpCarga() {
        Toast.makeText(getApplicationContext(),"Carga finalizada.",Toast.LENGTH_SHORT).show();
    }

    /**
     * Same rule as `calculaPesoDescarga`, applied to loading. With `peso_item` 100, 8 left gives
     * 92 and 5 over gives 105.
     */
    public int calculaPesoCarga(){
        if(peso_restante<0) {
            peso_restante = peso_restante * -1;
            return ((int) peso_item + peso_restante);
        }
        return (int) peso_item - peso_restante;
    }

    /**
     * Converts the chosen "m:ss" entry to milliseconds, for example "1:30" to 60000 + 30000 =
     * 90000. It then counts down in a blocking dialog, and at the end sets the alarm bit for 2 s,
     * which the poll sends to the panel.
     */
    public void tempoMistura() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("Escolha o tempo de mistura:");
        String[] itens = {"0:30", "1:00", "1:30", "2:00", "3:00", "4:00", "5:00"};
        builder.setItems(itens, (dialog1, which) -> {
            String[] separa = itens[which].split(":");
            long tempo = (Integer.parseInt(separa[0]) * 60000) + (Integer.parseInt(separa[1]) * 1000);
            // Must come before the timer starts, because `onTick` writes to `tv_aguarde`, which
            // this call creates.
            alertaTempoMistura();
            countDownTimer = new CountDownTimer(tempo, 1000) {
                public void onTick(long millisUntilFinished) {
                    // Seconds are printed without padding, so 65 s left shows as "1:5".
                    String time = "Tempo restante:\n" + millisUntilFinished / 1000 / 60 + ":" + (millisUntilFinished / 1000) % 60;
                    tv_aguarde.setText(time);
                }
                public void onFinish() {
                    mDialog.cancel();
                    alarme = 1;
                    new CountDownTimer(2000, 1000) {
                        public void onTick(long millisUntilFinished) {
                        }
                        public void onFinish() {
                            alarme = 0;
                        }
                    }.start();
                }
            }.start();
        });
        builder.setNegativeButton("Cancelar", (dialog1, which) -> dialog1.cancel());
        AlertDialog dialog = builder.create();
        ListView listView = dialog.getListView();
        listView.setDivider(new ColorDrawable(Color.YELLOW));
        listView.setDividerHeight(3);
        dialog.show();
    }

    /**
     * Builds the countdown dialog and sets `tv_aguarde` and `mDialog` for the timer. Cancelar
     * stops the countdown, so no end alarm is raised.
     */
    public void alertaTempoMistura() {
        mDialog = new Dialog(this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.layout_dialog);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.setCancelable(false);
        tv_aguarde = mDialog.findViewById(R.id.tv_aguarde);
        Button cancelar = mDialog.findViewById(R.id.cancelar);
        cancelar.setOnClickListener(view -> {
            countDownTimer.cancel();
            mDialog.cancel();
        });
        mDialog.show();
    }

    /**
     * Mode 1 flips the alarm bit once after 500 ms and clears `bloq_timer`, so repeated replies in
     * the warning zone re-arm it and make the alarm blink. Mode 2 replaces any running timer and
     * holds the alarm on for 3 s, then silences the siren. It leaves `bloq_timer` set, so the
     * alarm does not restart while the weight stays past the target. Any other value cancels the
     * timer and clears the alarm.
     */
    public void alarme(int b){
        if(b==1) {
            timer = new CountDownTimer(500, 500) {
                public void onTick(long millisUntilFinished) {
                }
                public void onFinish() {
                    bloq_timer = false;
                    if (alarme == 1) {
                        alarme = 0;
                    } else {
                        alarme = 1;
                    }
                }
            }.start();
        }else if(b==2){
            if(timer!=null){
                timer.cancel();
            }
            alarme = 1;
            timer = new CountDownTimer(3000, 3000) {
                public void onTick(long millisUntilFinished) {
                }
                public void onFinish() {
                    alarme = 0;
                    sirene = false;
                }
            }.start();
        }else{
            if(timer!=null){
                timer.cancel();
            }
            alarme = 0;
        }
    }

    /**
     * Opens the reply server and starts polling each time the screen comes to the front. An uptime
     * of 200 ms has already passed, so the first poll runs at once. A failure to open the server
     * is only printed, and the poll then runs into the silence alert.
     */
    @Override
    protected void onResume() {
        try {
            ser = new Server(6554, mainHandler);
            ser.start();
        }catch (Exception e){
            e.printStackTrace();
        }
        handler.postAtTime(runnable,200);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The Realm instance opened in onCreate is closed with the screen.
        realm.close();
        super.onDestroy();
    }

    /**
     * Stops the poll before closing the server, so no commands are sent while the screen is in the
     * background.
     */
    @Override
    public void onPause() {
        handler.removeCallbacks(runnable);
        try {
            if(ser != null){
                ser.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onPause();
    }

    //CONFIGURANDO HANDlER E RUNNABLE PARA CONEXÃO COM O SERVIDOR
    public Handler mainHandler = new Handler(Looper.myLooper(), this);

    /**
     * Drives the 200 ms poll on the same looper as `mainHandler`, so `n` is only changed on that
     * thread.
     */
    private Handler handler = new Handler(Looper.myLooper());
    /**
     * Each tick sends the command word and checks the signal, then schedules the next tick. On the
     * tenth tick with no reply in between, it stops and shows `alerta`. `n` still increases after
     * that, until OK resets it.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            if(n==10){
                handler.removeCallbacks(runnable);
                alerta();
            }else {
                atualizaString();
                w = wifiManager.getConnectionInfo();
                erroSinal(w.getRssi());
                handler.postDelayed(this,200);
            }n++;
        }
    };

    /**
     * Asks before leaving. Yes finishes the screen, which in turn runs `onPause` and stops the
     * poll and server.
     */
    public void sair3(View vi){
        Dialog dialog = new Dialog(this);
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_alert_add);
        TextView tv = dialog.findViewById(R.id.text_message);
        tv.setText("DESEJA SAIR?\n");
        EditText et = dialog.findViewById(R.id.et_alert);
        et.setVisibility(View.GONE);
        Button nao = dialog.findViewById(R.id.bt_alert_nao);
        nao.setText("NÃO");
        nao.setOnClickListener(v -> {
            dialog.cancel();
        });
        Button sim = dialog.findViewById(R.id.bt_alert_sim);
        sim.setOnClickListener(v -> {
            finish();
        });
        dialog.show();
    }
}
