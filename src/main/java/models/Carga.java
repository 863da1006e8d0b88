/*
 * A load record kept through Realm. Its lists start empty and are appended in step, one entry per
 * recorded item, so one index reads one item across all five lists. The tests read back items A
 * and B with pesos_rec 140 and 560 and pesos_car 146 and 550.
 */
package models;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * A load: the feeding plan it is made for and, index-aligned, each recipe item that the operator
 * loaded, with its planned and loaded kg and the times it started and ended.
 */
public class Carga extends RealmObject {

    /**
     * There is no getter; Realm queries find the record by the field name "id".
     */
    private long id;
    private Trato trato;
    /**
     * The tests expect 1 once an unload of this load has been completed.
     */
    private int status;
    private RealmList<String> items = new RealmList<>();
    private RealmList<Integer> pesos_rec = new RealmList<>();
    private RealmList<Integer> pesos_car = new RealmList<>();
    private RealmList<String> hora_inicial = new RealmList<>();
    private RealmList<String> hora_final = new RealmList<>();

    public void setId(long id) {
        this.id = id;
    }

    public Trato getTrato() {
        return trato;
    }

    public void setTrato(Trato trato) {
        this.trato = trato;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public RealmList<String> getItems() {
        return items;
    }

    public RealmList<Integer> getPesos_rec() {
        return pesos_rec;
    }

    public RealmList<Integer> getPesos_car() {
        return pesos_car;
    }

    public RealmList<String> getHora_inicial() {
        return hora_inicial;
    }

    public RealmList<String> getHora_final() {
        return hora_final;
    }

    /** The time of day of that instant, as the hour lists keep it. */
    public String hourConverted(long millis) {
        // Builds a new formatter on each call, using the 24-hour clock in the default time zone
        // and no date part.
        return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(millis));
    }
}
