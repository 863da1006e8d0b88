/*
 * Runs an operator screen that exchanges short text frames with a control panel over Wi-Fi. A
 * Runnable on handler sends the current command bits every 200 ms, and a Server passes each reply
 * through mainHandler to atualiza, which updates the weight, the button states and the error text.
 * In loading mode the operator picks recipe items one at a time; each item's target is scaled from
 * the lots, and each confirmed item is appended to the Carga in Realm; a mixing countdown follows
 * the last item. In unloading mode lots are picked one at a time, and the amount to drop is
 * animals times per-animal weight. The field bloqueioSePeso keeps these steps in order: choose,
 * confirm, track with color, vibration and alarm bit, then record.
 */
package com.telnemex.app_gelgas;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.Gravity;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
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

public class Operar2Activity extends AppCompatActivity implements Handler.Callback {

    TextView tpesoitem, tnomeitem, txerro, tv_peso_atual_parcial, tv_aguarde;
    Button tpeso, btpesoitem,btsobefre, btdescefre, btsobeeixo, btdesceeixo, btsobecomp, btdescecomp, btliga, btdesliga;
    Button[] buttons;
    Realm realm;
    Server ser;

    Carga carga;
    Descarga descarga;
    Dialog mDialog;

    /**
     * isCarga picks loading or unloading; semreceita and semlote mark the free mode, which has no
     * recipe or no lot.
     */
    boolean isCarga, semlote, semreceita;

    String nomeitem;
    SharedPreferences sharedPreferences;
    ArrayList<ItemDaReceita> lista;
    ArrayList<Lote> lista_lotes = new ArrayList<>();
    /**
     * kg_animal holds the chosen item's recipe weight when loading and the lot's per-animal weight
     * when unloading; peso_item is the amount to move for the current item or lot.
     */
    double peso_total_receita, peso_item, kg_animal;
    /**
     * animais and pesos hold each lot's animal count and weight at the same index, and are only
     * filled when loading with a recipe.
     */
    int[] animais;
    double []pesos;
    int n_animais;
    long datainicio;

    /**
     * n counts polls since the last reply; i is the index picked in the last selection dialog;
     * peso_tara is subtracted from every raw reading; peso_restante is the amount left, negative
     * once the target is passed.
     */
    int n, i=0, pesoTotal, peso_tara = 0, peso_restante;
    /**
     * Command flags, each 0 or 1, that atualizaString packs into the outgoing frame.
     */
    int sobefresa, descefresa, sobeeixo, desceeixo, sobecomp, descecomp, liga;
    /**
     * alarme is the 0/1 value sent as the alarm bit; vibra allows one vibration per approach; erro
     * is the last panel error code; peso_tara_parcial is the net weight when the current item was
     * confirmed.
     */
    int peso_objetivo, peso_chegar, alarme = 0, vibra = 0, erro = 0, peso_tara_parcial;
    /**
     * bloq_timer blocks a new alarm timer while one is in effect; sirene gates the alarm bit;
     * libera_peso_total lets the weight display update.
     */
    boolean tarou = false, bloq_timer = false, sirene = true, libera_peso_total = true;
    /**
     * State of the item or lot flow, 0 to 3, as described in atualiza.
     */
    short bloqueioSePeso = 0;
    /**
     * true shows the net weight, false the partial weight.
     */
    boolean total = true;

    /**
     * Maps touches on the machine buttons to the command flags and sends a frame at once through
     * atualizaString, without waiting for the next poll. sobefresa, sobecomp and descecomp are
     * held only while pressed, and each press clears the opposite flag; returning true consumes
     * the event.
     */
    private View.OnTouchListener pressionado = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (view.getId()) {
                case R.id.btsobefre2:
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        sobefresa = 1;
                        descefresa = 0;
                        atualizaString();
                        return true;
                    }
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        sobefresa = 0;
                        atualizaString();
                        return true;
                    }
                case R.id.btdescefre2:
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        sobefresa = 0;
                        // Toggles instead of holding: one press sets descefresa to 1, the next
                        // sets it back to 0, and every press also clears sobefresa.
                        descefresa = descefresa == 0 ? 1 : 0;
                        atualizaString();
                        return true;
                    }
                case R.id.btsobeeixo2:
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        // While descefresa is 1 the press leaves sobeeixo as it was, so sobeeixo
                        // can only be switched on while descefresa is 0.
                        sobeeixo = descefresa == 0 ? 1 : sobeeixo;
                        desceeixo = 0;
                        atualizaString();

                        return true;
                    }
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        sobeeixo = 0;
                        atualizaString();
                        return true;
                    }
                case R.id.btdesceeixo2:
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        // Same rule as sobeeixo: desceeixo is only set while descefresa is 0.
                        desceeixo = descefresa == 0 ? 1 : desceeixo;
                        sobeeixo = 0;
                        atualizaString();
                        return true;
                    }
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        desceeixo = 0;
                        atualizaString();
                        return true;
                    }
                case R.id.btsobecomp2:
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        descecomp = 0;
                        sobecomp = 1;
                        atualizaString();
                        return true;
                    }
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        sobecomp = 0;
                        atualizaString();
                        return true;
                    }
                case R.id.btdescecomp2:
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        descecomp = 1;
                        sobecomp = 0;
                        atualizaString();
                        return true;
                    }
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        descecomp = 0;
                        atualizaString();
                        return true;
                    }
                case R.id.bt_liga2:
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        // liga latches: it stays 1 until a press on bt_desliga2 sets it back to 0.
                        liga = 1;
                        atualizaString();
                        return true;
                    }
                case R.id.bt_desliga2:
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        liga = 0;
                        atualizaString();
                        return true;
                    }
            }
            // Any other event is returned as not handled, so the view processes it normally.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operar2);

        // Keeps the display on for as long as this screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // Relaxes the main thread's StrictMode policy, so disk or network work done on the main
        // thread does not raise a policy violation.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        sharedPreferences = this.getSharedPreferences("app_gelgas", MODE_PRIVATE);

        // All reads and write transactions below use this Realm instance; it belongs to this
        // activity and is closed in onDestroy.
        realm = Realm.getDefaultInstance();

        // initViews must run before processIntent, which hides btpesoitem, tpesoitem and tnomeitem
        // in free mode.
        initViews();

        processIntent();

        // Polls the panel every 200 ms; after 10 polls without a reply, shows the connection error
        runnable = new Runnable() {
                @Override
                public void run() {
                    // handleMessage resets n to 0 on every reply, so reaching 10 means about two
                    // seconds (10 × 200 ms) with no reply; the loop then stops until the operator
                    // presses OK in alerta.
                    if (n == 10) {
                        handler.removeCallbacks(runnable);
                        alerta();
                    } else {
                        n++;
                        // Each tick resends the current command frame, so the panel keeps getting
                        // the flag and alarm bits even when nothing is touched.
                        atualizaString();
                        w = wifiManager.getConnectionInfo();
                        // The RSSI is checked on every tick; erroSinal decides whether the warning
                        // is shown.
                        erroSinal(w.getRssi());
                        handler.postDelayed(this, 200);
                    }
                }
        };

        // Confirms the current item or lot. sirene is re-enabled so the next alarm sounds again,
        // and one entry is appended to each of the record's parallel lists inside a single Realm
        // transaction.
        btpesoitem.setOnClickListener(v -> {
            sirene = true;
            if (isCarga) {

                realm.beginTransaction();
                    carga.getItems().add(nomeitem);
                    carga.getPesos_rec().add((int) peso_item);
                    // calculaPesoCarga relies on the peso_restante set by the last atualiza; it
                    // also turns a negative peso_restante positive.
                    carga.getPesos_car().add(calculaPesoCarga());
                    carga.getHora_inicial().add(carga.hourConverted(datainicio));
                    carga.getHora_final().add(carga.hourConverted(System.currentTimeMillis()));
                realm.commitTransaction();

                // calculaPesos has already removed the chosen item, so an empty lista means every
                // recipe item has been loaded. State 0 makes the next panel reply open the item
                // selection again.
                if (lista.size() > 0) {
                    bloqueioSePeso = 0;
                }else{
                    // State 3: no item is left, so the weight is no longer tracked.
                    bloqueioSePeso = 3;
                    tnomeitem.setText("CARGA CONCLUÍDA");
                    btpesoitem.setVisibility(View.INVISIBLE);
                    tpesoitem.setVisibility(View.INVISIBLE);
                    insereOpCarga();
                    bloq_timer = false;
                    alarme(0);

                    // The mixing countdown is offered only after the last item.
                    tempoMistura();
                }

            } else {

                realm.beginTransaction();
                    descarga.getLotes().add(nomeitem);
                    descarga.getAnimais().add(n_animais);
                    descarga.getPesos_car().add((int) peso_item);
                    descarga.getPesos_des().add(calculaPesoDescarga());
                    descarga.getHora_inicial().add(descarga.getC().hourConverted(datainicio));
                    descarga.getHora_final().add(descarga.getC().hourConverted(System.currentTimeMillis()));
                realm.commitTransaction();

                // A lot is removed when it is chosen, so an empty lista_lotes means every lot has
                // been unloaded.
                if (lista_lotes.size() > 0) {
                    bloqueioSePeso = 0;
                }else {
                    realm.beginTransaction();
                        // Sets status 1 on the Carga linked to this Descarga once its last lot is
                        // done.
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

        // Switches the display between the net weight and the weight added since the current item
        // was confirmed; this only applies when loading with a recipe.
        tpeso.setOnClickListener(v -> {
            if (isCarga) {
                if (!semreceita) {
                    total = !total;
                    if (total)
                        tv_peso_atual_parcial.setText("PESO TOTAL");
                    else
                        tv_peso_atual_parcial.setText("PESO PARCIAL");
                }
            }
        });

        // Without a recipe there is no tare dialog, so a long press adds the current net weight to
        // the tare.
        tpeso.setOnLongClickListener(v -> {
            if (semreceita) {
                peso_tara += this.pesoTotal;
            }
            return true;
        });
    }

    /**
     * Finds the views and attaches the shared touch listener. The buttons array order matches bits
     * 0 to 5 of the command and status words, and atualiza relies on that order when it mirrors
     * pressed states.
     */
    void initViews(){
        txerro = findViewById(R.id.txt_erro2);
        tnomeitem = findViewById(R.id.txt_nome_item2);
        tpeso = findViewById(R.id.txt_peso_carregar2);
        tpesoitem = findViewById(R.id.txt_peso_item2);
        btpesoitem = findViewById(R.id.btn_peso_item2);
        tv_peso_atual_parcial = findViewById(R.id.txt_peso_total);

        btsobefre = findViewById(R.id.btsobefre2);
        btdescefre = findViewById(R.id.btdescefre2);
        btsobeeixo = findViewById(R.id.btsobeeixo2);
        btdesceeixo = findViewById(R.id.btdesceeixo2);
        btsobecomp = findViewById(R.id.btsobecomp2);
        btdescecomp = findViewById(R.id.btdescecomp2);
        btliga = findViewById(R.id.bt_liga2);
        btdesliga = findViewById(R.id.bt_desliga2);

        buttons = new Button[]{btsobefre, btdescefre, btsobeeixo, btdesceeixo, btsobecomp, btdescecomp};

        for(Button b:buttons){
            b.setOnTouchListener(pressionado);
        }

        btliga.setOnTouchListener(pressionado);
        btdesliga.setOnTouchListener(pressionado);
    }

    /**
     * Packs the command flags into an int, one bit position each: 0 to 5 for the six movement
     * buttons in the same order as buttons, 8 for liga and 12 for the alarm. Bit 12 is set only
     * while alarme is 1 and sirene is true, so once alarme(2) finishes the alarm stays silent
     * until sirene is set again.
     */
    public void atualizaString(){
        BitsPacote b = new BitsPacote();
        int bits = 0;

        bits = b.bitWrite(bits, 0, sobefresa == 1);
        bits = b.bitWrite(bits, 1, descefresa == 1);
        bits = b.bitWrite(bits, 2, sobeeixo == 1);
        bits = b.bitWrite(bits, 3, desceeixo == 1);
        bits = b.bitWrite(bits, 4, sobecomp == 1);
        bits = b.bitWrite(bits, 5, descecomp == 1);
        bits = b.bitWrite(bits, 8, liga == 1);
        bits = b.bitWrite(bits, 12, (alarme == 1 && sirene));

        new Client("10,10,"+bits+",1,C").start();
    }

    /**
     * Runs on the main looper for each Message the Server hands to mainHandler. obj is cast to
     * String, so every message must carry the reply text. Resetting n tells the polling loop that
     * the panel is answering.
     */
    @Override
    public boolean handleMessage(@NonNull Message message) {

        String data = (String) message.obj;
        n = 0;
        atualiza(data);

        return false;
    }

    WifiInfo w;
    WifiManager wifiManager;
    /**
     * Both handlers use the looper of the thread that builds the activity. handler runs the
     * polling loop and delayed work, while mainHandler routes Server messages to handleMessage.
     */
    private Handler handler = new Handler(Looper.myLooper());
    public Handler mainHandler = new Handler(Looper.myLooper(), this);

    /**
     * Sets up the mode from the intent extras. When loading with a recipe, it copies each lot's
     * weight and animal count into pesos and animais, sums the animals into n_animais, and builds
     * lista from the recipe's items while summing their weights into peso_total_receita. When
     * unloading, it keeps only lots whose animal count and weight are both above zero.
     */
    void processIntent(){

        isCarga = getIntent().getBooleanExtra("iscarga", false);

        if (isCarga){

            LinearLayout ll = findViewById(R.id.ll2_comporta);
            ll.setVisibility(View.GONE);
            LinearLayout ll2 = findViewById(R.id.ll2_esteira);
            ll2.setVisibility(View.GONE);

            long id = getIntent().getLongExtra("codigo", 0);

            // A codigo of 0, which is also the default when the extra is absent, means no recipe.
            semreceita = (id == 0);

            if (!semreceita){

                // findFirst is dereferenced right away, so a non-zero codigo must match a stored
                // Carga.
                carga = realm.where(Carga.class).equalTo("id", id).findFirst();
                pesos = new double[carga.getTrato().getLotes().size()];
                animais = new int[carga.getTrato().getLotes().size()];
                for (int i = 0; i < carga.getTrato().getLotes().size(); i++) {
                    Lote lote = carga.getTrato().getLotes().get(i);
                    pesos[i] = lote.getPeso();
                    animais[i] = lote.getAnimais();
                }

                for (int i: animais){
                    n_animais+=i;
                }

                lista = new ArrayList<>();

                // Items and weights are read at the same index, so the recipe's two lists are
                // expected to have the same length and order.
                for (int i = 0; i < carga.getTrato().getReceita().getPesos().size(); i++) {

                    ItemDaReceita item = new ItemDaReceita();
                    item.setId_item(carga.getTrato().getReceita().getItems().get(i).getId());
                    item.setNome(carga.getTrato().getReceita().getItems().get(i).getNome());
                    double peso = (carga.getTrato().getReceita().getPesos().get(i));
                    peso_total_receita += peso;
                    item.setKg(peso);

                    lista.add(item);
                }
            }else{
                btpesoitem.setVisibility(View.INVISIBLE);
                tpesoitem.setVisibility(View.INVISIBLE);
                tnomeitem.setVisibility(View.INVISIBLE);
            }

        }else{

            LinearLayout ll = findViewById(R.id.ll2_fresa);
            ll.setVisibility(View.GONE);

            semlote = getIntent().getBooleanExtra("semlote", false);

            if (!semlote) {

                long id = getIntent().getLongExtra("id_descarga", 0);
                // The result is used without a check, so when semlote is false the id_descarga
                // must match a stored Descarga.
                descarga = realm.where(Descarga.class).equalTo("id", id).findFirst();

                for (Lote lote:descarga.getC().getTrato().getLotes()) {
                    if(lote.getAnimais() > 0 && lote.getPeso() > 0)
                        lista_lotes.add(lote);
                }
            }else{
                btpesoitem.setVisibility(View.INVISIBLE);
                tpesoitem.setVisibility(View.INVISIBLE);
                tnomeitem.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Handles one panel reply. A valid reply has at least five comma-separated fields, starting
     * with "20","20", then the raw reading, the panel status bits and the panel error code; if any
     * of the last three is not a number, the whole reply is dropped. After that it updates, in
     * this order, the mode's state machine, the weight display, the button mirror and the error
     * text.
     */
    public void atualiza(String data){

        String [] separa = data.split(",");

        if(separa.length >= 5 && separa[0].equals("20")&& separa[1].equals("20")){

            int lido, estadoPainel, erroPainel;
            try {
                lido = Integer.parseInt(separa[2]);
                estadoPainel = toInt(separa[3]);
                erroPainel = toInt(separa[4]);
            } catch (NumberFormatException e) {
                return;
            }

            // Example: a reading of 1250 with peso_tara 300 gives pesoTotal 950.
            pesoTotal = lido - peso_tara;


                if (isCarga) {

                if (!semreceita) {
                    // bloqueioSePeso: 0 means an item must be chosen, 1 means a selection dialog
                    // is open, 2 means the chosen item's weight is being tracked, and 3 means the
                    // run is over.
                    switch (bloqueioSePeso) {
                        case 0:
                            // Moving to state 1 before the dialog opens stops later replies from
                            // opening a second one while it is shown.
                            bloqueioSePeso = 1;

                            selecionaItem();
                            break;
                        case 2:
                            // When loading, the reading rises toward peso_objetivo, so the amount
                            // left is the target minus the current weight.
                            peso_restante = peso_objetivo - pesoTotal;

                            // The target has been reached or passed. alarme(2) starts only once
                            // per crossing, because bloq_timer stays true until the weight falls
                            // back out of the warning band or calculaPesos runs for a new item.
                            if (peso_restante <= 0) {
                                btpesoitem.setBackgroundResource(R.drawable.redondo_emergencia);
                                if (!bloq_timer) {
                                    alarme(2);
                                    bloq_timer = true;
                                }
                            } else {
                                // Within a tenth of the item's weight, the button turns red, the
                                // device vibrates once (vibra blocks a repeat) and descefresa is
                                // cleared. Example: peso_item 200 and peso_objetivo 1200 with
                                // pesoTotal 1185 leave 15, which is at most 20. alarme(1) clears
                                // bloq_timer after 500 ms, so the alarm bit blinks while the
                                // weight stays in this band.
                                if (peso_restante <= (peso_item / 10)) {
                                    btpesoitem.setBackgroundResource(R.drawable.redondo_emergencia);
                                    if (vibra == 0) {
                                        chamaVibrar();
                                        descefresa=0;
                                        vibra = 1;
                                    }

                                    if (!bloq_timer) {
                                        alarme(1);
                                        bloq_timer = true;
                                    }
                                } else {
                                    // Out of the warning band, the flags are reset so the warnings
                                    // can fire again on the next approach.
                                    btpesoitem.setBackgroundResource(R.drawable.redondo);
                                    vibra = 0;
                                    bloq_timer = false;
                                    alarme(0);
                                }
                            }

                            btpesoitem.setText(String.valueOf(peso_restante));
                            break;
                    }
                }


                // The tare question is asked once, on the first valid reply when loading with a
                // recipe; in that same reply the item selection has already been opened.
                if (!tarou && !semreceita) {
                    tarou = true;
                    alertaTara();
                }


                } else {

                    tpeso.setText(String.valueOf(pesoTotal));

                    if (!semlote) {
                        // The dialog opens before the state moves to 1. Both happen in this one
                        // call on the main thread, so no reply is handled in between.
                        if (bloqueioSePeso == 0) {
                            selecionaLote();
                            bloqueioSePeso = 1;
                        }
                        if (bloqueioSePeso == 2) {

                            // Unloading lowers the reading toward peso_objetivo, so the amount
                            // left is the current weight minus the target. Example: pesoTotal 2000
                            // and a lot of 400 give a target of 1600; at 1630 the amount left is
                            // 30, inside the warning band of 40.
                            peso_restante = pesoTotal - peso_objetivo;

                            if (peso_restante <= 0) {
                                btpesoitem.setBackgroundResource(R.drawable.redondo_emergencia);
                                if (!bloq_timer) {
                                    alarme(2);
                                    bloq_timer = true;
                                }
                            }else {
                                if (peso_restante <= (peso_item / 10)) {
                                    btpesoitem.setBackgroundResource(R.drawable.redondo_emergencia);
                                    if (vibra == 0) {
                                        chamaVibrar();
                                        vibra = 1;
                                    }
                                    if (!bloq_timer) {
                                        alarme(1);
                                        bloq_timer = true;
                                    }
                                } else {
                                    btpesoitem.setBackgroundResource(R.drawable.redondo);

                                    vibra = 0;
                                    bloq_timer = false;
                                    alarme(0);
                                }
                            }

                            btpesoitem.setText(String.valueOf(peso_restante));
                        }
                    }

            }

            // libera_peso_total is false while alertaCheguei is open, which freezes the shown
            // value. In partial mode the display shows the weight added since the item was
            // confirmed: peso_tara_parcial 950 and pesoTotal 1010 show 60.
            if (total) {
                if (libera_peso_total)
                tpeso.setText(String.valueOf(pesoTotal));
            }else {
                if (libera_peso_total)
                    tpeso.setText(String.valueOf(pesoTotal - peso_tara_parcial));
            }

            BitsPacote b = new BitsPacote();

            // Status bits 0 to 5 follow the order of buttons, so each button shows as pressed when
            // the panel reports that output.
            for (int j = 0; j < buttons.length; j++)
                buttons[j].setPressed(b.getBit(estadoPainel, j));

            // Bit 8 picks which of liga and desliga is shown as pressed.
            if(b.getBit(estadoPainel, 8)){
                btliga.setPressed(true);
                btdesliga.setPressed(false);
            }else{
                btliga.setPressed(false);
                btdesliga.setPressed(true);
            }

            erro = erroPainel;
            // Codes 1 to 4 set their own text; any other positive code shows the view with
            // whatever text it already had. A zero code leaves the view alone, and erroSinal hides
            // it on the next poll.
            if (erroPainel > 0){
                txerro.setVisibility(View.VISIBLE);
                if(erroPainel == 1){
                    txerro.setText("VOLTAGEM BAIXA!");
                }else if(erroPainel == 2){
                    txerro.setText("VOLTAGEM ALTA!");
                }else if(erroPainel == 3){
                    txerro.setText("ERRO COMUNICAÇÃO[3]!");
                }else if(erroPainel == 4){
                    txerro.setText("CURTO NA PLACA!");
                }
            }

        }else if(separa[0].equals("999")){
            // A reply starting with 999 is shown as a communication error, and the error view
            // turns red.
            txerro.setVisibility(View.VISIBLE);
            txerro.setText("ERRO COMUNICAÇÃO[999]!");
            txerro.setBackgroundColor(Color.RED);
        }
    }

    /**
     * Asks whether to tare. Yes replaces peso_tara with the current net weight; while peso_tara is
     * still 0 that equals the raw reading, so later net values start from zero. No keeps the tare
     * unchanged.
     */
    public void alertaTara() {

        Dialog dialog = new Dialog(this);
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_alert_add);

        TextView text_message = dialog.findViewById(R.id.text_message);
        text_message.setText("DESEJA TARAR?");
        EditText editText = dialog.findViewById(R.id.et_alert);
        editText.setVisibility(View.GONE);
        Button btnao = dialog.findViewById(R.id.bt_alert_nao);
        Button btsim = dialog.findViewById(R.id.bt_alert_sim);

        btnao.setOnClickListener(v -> dialog.cancel());

        btsim.setOnClickListener(v -> {
            peso_tara = pesoTotal;
            pesoTotal = pesoTotal - peso_tara;
            dialog.cancel();
        });

        dialog.show();
    }


    /**
     * A reading at or below -80 dBm shows the weak-signal text. Otherwise the text is hidden only
     * when the last panel error was 0, so a good signal does not clear a panel error message.
     */
    void erroSinal(int rssi){

        if (rssi <= -80){
            txerro.setVisibility(View.VISIBLE);
            txerro.setText("SINAL Wi-Fi FRACO");
        }else if(erro<1){
            txerro.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Throws NumberFormatException on text that is not a number, which atualiza catches.
     */
    int toInt(String x){
        return Integer.parseInt(x);
    }

    /**
     * Lists the remaining recipe items by name in a full-screen dialog that cannot be cancelled.
     * The chosen index goes into the field i, which calculaPesos uses and then removes from lista;
     * the local i only fills the name array.
     */
    public void selecionaItem(){

        ContextThemeWrapper cw = new ContextThemeWrapper(this, R.style.AlertDialogTheme);
        final AlertDialog.Builder builder = new AlertDialog.Builder(cw);
        builder.setCancelable(false);
        builder.setTitle( "Escolha o item para carregar:");
        String [] itens = new String[lista.size()];

        int i = 0;

        for (ItemDaReceita item: lista) {
            itens[i] = item.getNome();
            i++;
        }

        builder.setItems(itens, (dlg, which) -> {
            this.i = which;
            nomeitem = lista.get(which).getNome();
            alertaCheguei();
        });

        final AlertDialog dialog = builder.create();

        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ListView listView = dialog.getListView();
        listView.setDivider(new ColorDrawable(Color.YELLOW));
        listView.setDividerHeight(3);

        dialog.show();
    }


    CountDownTimer countDownTimer;
    /**
     * Offers the mixing times and runs a countdown for the chosen one. Example: "1:30" gives 1 ×
     * 60000 + 30 × 1000 = 90000 ms.
     */
    public void tempoMistura(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle( "Escolha o tempo de mistura:");
        String [] itens = new String[]{"0:30", "1:00", "1:30", "2:00", "3:00", "4:00", "5:00"};

        builder.setItems(itens, (dlg, which) -> {

                    String[]separa = itens[which].split(":");

                    long tempo = (Integer.parseInt(separa[0]) * 60000) + (Integer.parseInt(separa[1]) * 1000);
                    // alertaTempoMistura must run before the timer starts, because onTick writes
                    // to tv_aguarde and onFinish cancels mDialog, and both are set there.
                    alertaTempoMistura();
                    countDownTimer = new CountDownTimer(tempo, 1000) {

                        @Override
                        public void onTick(long millisUntilFinished) {
                            // Minutes and seconds are not zero-padded: 65000 ms left shows "1:5".
                            String time = "Tempo restante:\n"
                                    +(millisUntilFinished / 1000) /60
                                    + ":" + (millisUntilFinished/1000) % 60;
                            tv_aguarde.setText(time);
                        }

                        @Override
                        public void onFinish() {
                            mDialog.cancel();
                            // When the countdown ends, the alarm bit is raised for 2 s and carried
                            // by the next polls, as long as sirene is true.
                            alarme = 1;
                            new CountDownTimer(2000, 1000) {
                                @Override
                                public void onTick(long l) {
                                }

                                @Override
                                public void onFinish() {
                                    alarme = 0;
                                }
                            }.start();
                        }
                    }.start();
                });

        // Cancelar closes the list without starting any timer.
        builder.setNegativeButton("Cancelar", (dlg, which) -> dlg.cancel());

        final AlertDialog dialog = builder.create();

        ListView listView = dialog.getListView();
        listView.setDivider(new ColorDrawable(Color.YELLOW));
        listView.setDividerHeight(3);

        dialog.show();
    }

    /**
     * Shows the waiting dialog, which cannot be cancelled, and keeps it in mDialog. Its button
     * stops countDownTimer, which tempoMistura creates right after this call.
     */
    public void alertaTempoMistura(){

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
     * Confirms that the machine is in place before an item is tracked. The shown weight is frozen,
     * and the weight when the dialog opens is kept in peso_chegar. On confirm, whatever was added
     * while positioning moves into the tare, so it does not count toward the item: opening at 950
     * and confirming at 980 adds 30 to peso_tara and brings pesoTotal back to 950. Cancel returns
     * to state 0, which reopens the item list on the next reply.
     */
    public void alertaCheguei(){

        libera_peso_total = false;
        peso_chegar = pesoTotal;
        Dialog mDialog = new Dialog(this);
        mDialog.setCancelable(false);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.layout_alert_add);
        TextView tv = mDialog.findViewById(R.id.text_message);
        tv.setText("EQUIPAMENTO POSICIONADO PARA CARREGAR O ITEM "+nomeitem+"?\n");

        EditText editText = mDialog.findViewById(R.id.et_alert);
        editText.setVisibility(View.GONE);
        Button nao = mDialog.findViewById(R.id.bt_alert_nao);
        nao.setText("CANCELAR");
        nao.setOnClickListener(v -> {
            bloqueioSePeso = 0;
            mDialog.cancel();
        });
        Button sim = mDialog.findViewById(R.id.bt_alert_sim);

        sim.setOnClickListener(v -> {
            peso_chegar = pesoTotal - peso_chegar;
            peso_tara+= peso_chegar;
            pesoTotal = pesoTotal - peso_chegar;
            calculaPesos();
            bloqueioSePeso = 2;
            libera_peso_total = true;
            // The partial display counts from this point.
            peso_tara_parcial = pesoTotal;

            mDialog.cancel();
        });

        mDialog.show();
    }

    /**
     * Sets the target for the chosen recipe item and records its start time. The item's share of
     * the recipe total is applied to each lot's weight times its animal count. Example: an item of
     * 20 kg in a 100 kg recipe, with lots of 10 × 30 and 5 × 40, gives 0.2 × 300 + 0.2 × 200 =
     * 100. The item then leaves lista, so it cannot be chosen twice.
     */
    public void calculaPesos(){
        datainicio = System.currentTimeMillis();
        kg_animal = lista.get(i).getKg();
        peso_item = 0.0;

        for (int j = 0; j < pesos.length; j++) {
            peso_item = peso_item + ((kg_animal / peso_total_receita) * pesos[j] * animais[j]);
        }

        // peso_item is truncated to int here, so a share of 99.8 adds 99 to the target.
        peso_objetivo = (int) peso_item + pesoTotal;

        tnomeitem.setText(nomeitem);

        bloq_timer = false;

        lista.remove(i);
        alarme(0);
    }

    /**
     * Only shows a toast; the confirm handler has already committed the Carga entries.
     */
    public void insereOpCarga(){
        Toast.makeText(getApplicationContext(), "Carga finalizada.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Works out the weight actually loaded from the last peso_restante. An overshoot is added to
     * the item: peso_item 100 and peso_restante -7 give 107. Stopping short subtracts: 5 left
     * gives 95. In the overshoot case, the sign of peso_restante is flipped in place.
     */
    public int calculaPesoCarga(){
        int peso = 0;
        if(peso_restante < 0){
            peso_restante = peso_restante * -1;
            peso += peso_restante;
            peso += (int) peso_item;
        }else {
            peso = (int) peso_item - peso_restante;
        }
        return peso;
    }


    /**
     * Lists the remaining lots by name. On a choice it records the start time, computes the lot's
     * target, removes the lot and starts tracking in state 2. calculaPesosDescarga must run before
     * remove, because it reads the lot at index i.
     */
    public void selecionaLote() {

        ContextThemeWrapper cw = new ContextThemeWrapper(this, R.style.AlertDialogTheme);
        final AlertDialog.Builder builder = new AlertDialog.Builder(cw);
        builder.setCancelable(false);
        builder.setTitle( "Escolha o lote para descarregar:");
        String[] itens = new String[lista_lotes.size()];
        for (int i = 0; i < lista_lotes.size(); i++) {
            itens[i] = lista_lotes.get(i).getNome();
        }

        builder.setItems(itens, (dlg, which) -> {
            datainicio = System.currentTimeMillis();

            this.i = which;
            calculaPesosDescarga();
            lista_lotes.remove(this.i);
            bloqueioSePeso = 2;
        });

        final AlertDialog dialog = builder.create();

        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);


        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ListView listView = dialog.getListView();
        listView.setDivider(new ColorDrawable(Color.YELLOW));
        listView.setDividerHeight(3);

        dialog.show();
    }

    private void calculaPesosDescarga() {
        nomeitem = lista_lotes.get(i).getNome();
        n_animais = lista_lotes.get(i).getAnimais();
        kg_animal = lista_lotes.get(i).getPeso();
        // The lot's amount is animals times per-animal weight, truncated to an int: 3 animals at
        // 2.6 give 7.
        peso_item = (int) (n_animais * kg_animal);

        // The target reading is that amount below the current net weight.
        peso_objetivo = (int) (pesoTotal - peso_item);

        tnomeitem.setText(nomeitem);
        bloq_timer = false;
        alarme(0);
    }

    /**
     * Same rule as calculaPesoCarga, applied to the weight dropped for the lot; for an overshoot
     * it also flips peso_restante in place.
     */
    public int calculaPesoDescarga(){
        int peso = 0;
        if(peso_restante<0){
            peso_restante = peso_restante * -1;
            peso += peso_restante;
            peso += (int) peso_item;
        } else {
            peso = (int) peso_item - peso_restante;
        }
        return peso;
    }

    /**
     * Only shows a toast; the Descarga entries and the Carga status were committed before this
     * call.
     */
    private void insereOpDescarga(){
        Toast.makeText(getApplicationContext(), "Descarga finalizada.", Toast.LENGTH_SHORT).show();
    }

    CountDownTimer timer;

    /**
     * Drives the alarm bit sent by atualizaString. Type 1 starts a 500 ms timer whose end flips
     * alarme and clears bloq_timer, which lets the next atualiza start another one, so the bit
     * blinks. Type 2 replaces any running timer, holds alarme at 1 for 3 s, then clears it and
     * sets sirene to false. Any other value cancels the timer and clears the bit.
     */
    public void alarme(int tipo){

        if(tipo == 1) {
            timer = new CountDownTimer(500, 500) {
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                    bloq_timer = false;
                    if (alarme == 1) {
                        alarme = 0;
                    } else {
                        alarme = 1;
                    }
                }
            }.start();
        }else if(tipo == 2) {

            if (timer != null)
                timer.cancel();

            alarme = 1;
            timer = new CountDownTimer(3000, 3000) {
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                    alarme = 0;
                    sirene = false;
                }
            }.start();
        }
        else {
            if (timer != null)
                timer.cancel();
            alarme = 0;
        }
    }


    /**
     * Acts only when an item or lot is being tracked: it vibrates and plays a tone for 2 s. Any
     * exception from these services is caught without action, so the weighing loop goes on.
     */
    public void chamaVibrar() {
        if ((isCarga && !semreceita)||(!isCarga && !semlote)) {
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
     * Shown when polling stops for lack of replies. OK restarts polling from a count of zero;
     * FECHAR closes the activity.
     */
    private void alerta(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("ERRO DE CONEXÃO\n\nVerifique o Wifi e o painel. Desligue os dados móveis.\nSenha Wifi: 1234567890.\nPressione ok para continuar.").setCancelable(false)
                .setPositiveButton("OK", (dialog, id) -> {
                    n = 0;
                    // An uptime of 100 ms is long past, so postAtTime runs the Runnable as soon as
                    // the queue reaches it.
                    handler.postAtTime(runnable, 100);
                })
                .setNegativeButton("FECHAR", (dialog, id) -> finish());

        AlertDialog alerta = builder.create();
        alerta.show();

        Button bOk = alerta.getButton(DialogInterface.BUTTON_POSITIVE);
        Button bcancel = alerta.getButton(DialogInterface.BUTTON_NEGATIVE);
        bOk.setTextColor(Color.CYAN);
        bcancel.setTextColor(Color.CYAN);
    }

    private Runnable runnable;

    @Override
    protected void onResume() {

        try {
            // Each resume opens a new Server on port 6554 that reports to mainHandler. If it fails
            // to start, the error is only logged; polling still runs and leads to alerta after ten
            // silent ticks.
            ser = new Server(6554, mainHandler);
            ser.start();

        }catch (Exception e){

            e.printStackTrace();
        }

        handler.postAtTime(runnable, 100);

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The Realm instance opened in onCreate is closed with the screen.
        realm.close();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Polling stops first, so no frames are sent while paused; the Server is closed here
        // because each onResume creates a fresh one.
        handler.removeCallbacks(runnable);
        try{
            if (ser != null){
                ser.close();
            }
        }catch (Exception e){

            e.printStackTrace();
        }
        super.onPause();
    }

    /**
     * Asks before finishing the activity; NÃO only closes the dialog.
     */
    public void sair2(View view) {


        Dialog mDialog = new Dialog(this);
        mDialog.setCancelable(false);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.layout_alert_add);
        TextView tv = mDialog.findViewById(R.id.text_message);
        tv.setText("DESEJA SAIR?\n");

        EditText editText = mDialog.findViewById(R.id.et_alert);
        editText.setVisibility(View.GONE);
        Button nao = mDialog.findViewById(R.id.bt_alert_nao);
        nao.setText("NÃO");
        nao.setOnClickListener(v -> {
            mDialog.cancel();
        });
        Button sim = mDialog.findViewById(R.id.bt_alert_sim);

        sim.setOnClickListener(v -> {
            finish();
             });

        mDialog.show();
    }
}
