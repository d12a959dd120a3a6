// Stand-in for Firebase Realtime Database's GenericTypeIndicator: subclassed to name a generic type for getValue.
package com.google.firebase.database;

public abstract class GenericTypeIndicator<T> {
}
