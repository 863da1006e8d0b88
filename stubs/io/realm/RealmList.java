/* Stand-in for Realm's io.realm.RealmList: the plain list type of the records' list fields. */
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
