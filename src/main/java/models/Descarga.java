/*
 * An unload record kept through Realm. It points to the load being unloaded and fills its lists in
 * step, one entry per lot fed. The tests read back lots L1 and L4, with 40 and 20 animals, planned
 * kg 500 and 200 and unloaded kg 510 and 190.
 */
package models;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * An unload of a load: index-aligned, each lot that the operator fed, with its animals, planned
 * and unloaded kg and the times it started and ended.
 */
public class Descarga extends RealmObject {

    private long id;
    private Carga c;
    private RealmList<String> lotes = new RealmList<>();
    private RealmList<Integer> animais = new RealmList<>();
    /**
     * The planned kg for a lot is its animals times its kg each, for example 40 × 12.5 = 500.
     */
    private RealmList<Integer> pesos_car = new RealmList<>();
    private RealmList<Integer> pesos_des = new RealmList<>();
    private RealmList<String> hora_inicial = new RealmList<>();
    private RealmList<String> hora_final = new RealmList<>();

    public void setId(long id) {
        this.id = id;
    }

    public Carga getC() {
        return c;
    }

    public void setC(Carga c) {
        this.c = c;
    }

    public RealmList<String> getLotes() {
        return lotes;
    }

    public RealmList<Integer> getAnimais() {
        return animais;
    }

    public RealmList<Integer> getPesos_car() {
        return pesos_car;
    }

    public RealmList<Integer> getPesos_des() {
        return pesos_des;
    }

    public RealmList<String> getHora_inicial() {
        return hora_inicial;
    }

    public RealmList<String> getHora_final() {
        return hora_final;
    }
}
