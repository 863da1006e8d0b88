/*
 * The tests use pesos as shares of the plan's total: with 20 and 80, item A gets 20/100 of it.
 */
package models;

import io.realm.RealmList;
import io.realm.RealmObject;

/** A recipe: its items and, index-aligned with them, the kg of each item per animal. */
public class Receita extends RealmObject {

    private RealmList<Item> items = new RealmList<>();
    private RealmList<Double> pesos = new RealmList<>();

    public RealmList<Item> getItems() {
        return items;
    }

    public RealmList<Double> getPesos() {
        return pesos;
    }
}
