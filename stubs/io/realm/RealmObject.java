/* Stand-in for Realm's io.realm.RealmObject: the plain base type of the records that Realm keeps. */
package io.realm;

/**
 * Empty here, unlike Realm's RealmObject, which offers instance methods such as isValid and
 * deleteFromRealm.
 */
public abstract class RealmObject {
}
