/*
 * A plain in-memory holder, not a Realm object, so it is never stored: an item's id, its name and
 * the kg to load of it.
 */
package models;

/** An entry of the item list that a load screen builds from its recipe. */
public class ItemDaReceita {

    private long id_item;
    private String nome;
    private double kg;

    public void setId_item(long id_item) {
        this.id_item = id_item;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public double getKg() {
        return kg;
    }

    public void setKg(double kg) {
        this.kg = kg;
    }
}
