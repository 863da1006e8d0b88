/*
 * A lot kept through Realm. Its total kg is peso × animais, for example 10 × 30 = 300. The tests
 * show that a lot with zero animals or zero kg is not offered for unloading.
 */
package models;

import io.realm.RealmObject;

/** A lot of animals: its name, how many animals it has and the kg that each one is fed. */
public class Lote extends RealmObject {

    private String nome;
    private double peso;
    private int animais;

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public double getPeso() {
        return peso;
    }

    public void setPeso(double peso) {
        this.peso = peso;
    }

    public int getAnimais() {
        return animais;
    }

    public void setAnimais(int animais) {
        this.animais = animais;
    }
}
