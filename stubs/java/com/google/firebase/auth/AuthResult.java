// Stand-in for Firebase Auth's sign-in result: the callers only use it as a Task's result type.
package com.google.firebase.auth;

public class AuthResult {
}
