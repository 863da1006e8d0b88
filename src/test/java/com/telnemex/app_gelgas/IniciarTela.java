package com.telnemex.app_gelgas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import painel.Painel;

/**
 * Not a test: starts a screen in its host, as the app's menu would for free weighing, beside the
 * panel stand-in on 127.0.0.1, lets it poll for 3 s and prints what it shows. Run it as README says:
 * mvn test -Dtest=IniciarTela -Dtela=Operar3Activity -Dpeso=1234
 */
@RunWith(RobolectricTestRunner.class)
public class IniciarTela {

    @Test
    public void iniciar() throws Exception {
        String tela = System.getProperty("tela", "Operar2Activity");
        // The weight defaults to 0 when -Dpeso is not given.
        new Painel(Integer.getInteger("peso", 0), 0).start();
        // A good Wi-Fi link to the panel, as on the machine.
        Bancada.sinal(-50);

        // Nothing is stored here, so codigo 0 matches no load.
        ActivityController<? extends Activity> controller = Bancada.abrir(tela, Bancada.carga(0));
        for (int i = 0; i < 15; i++) {
            // The sleep gives the UDP threads real time to swap datagrams; idleFor then runs what
            // they posted and the next 200 ms poll. There are 15 rounds of 200 ms.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        // Strips the class name to the screen's number, for example "3", which suffixes the view
        // id names.
        String n = tela.replaceAll("\\D", "");
        TextView erro = Bancada.vista(controller.get(), "txt_erro" + n);
        System.out.println(tela + " | peso: " + ((TextView) Bancada.vista(controller.get(), "txt_peso_carregar" + n)).getText()
                + " | erro: " + (erro.isShown() ? erro.getText() : "(nenhum)"));
        // Taking the screen down frees its port.
        controller.pause().stop().destroy();
    }
}
