/*
 * A named item kept through Realm; recipes hold it by reference, and the tests name items A, B and
 * so on.
 */
package models;

import io.realm.RealmObject;

/** An item that recipes are made of. */
public class Item extends RealmObject {

    private long id;
    private String nome;

    public long getId() {
        return id;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }
}
