// Stand-in for Firebase Performance's @AddTrace annotation (com.google.firebase:firebase-perf),
// which no registry here serves. It only marks a method; no build plugin instruments it here.
package com.google.firebase.perf.metrics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface AddTrace {
    String name();
}
