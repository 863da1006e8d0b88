/*
 * A plan's total kg sums kg × animals over its lots: in the tests, 10 × 30 + 8 × 50 = 700, which
 * the recipe's shares then split among its items.
 */
package models;

import io.realm.RealmList;
import io.realm.RealmObject;

/** A feeding plan: the lots that it feeds and the recipe that it mixes for them. */
public class Trato extends RealmObject {

    private RealmList<Lote> lotes = new RealmList<>();
    private Receita receita;

    public RealmList<Lote> getLotes() {
        return lotes;
    }

    public Receita getReceita() {
        return receita;
    }

    public void setReceita(Receita receita) {
        this.receita = receita;
    }
}
