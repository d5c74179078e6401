/*
 * Prints the greeting's message, its times value and its mood on one line when the reaction runs
 * on a Greeting.
 */
package com.example.greeting;

import org.gradle.api.xdl.Reaction;
import org.gradle.api.xdl.ReactionScope;

/// Says the greeting it is bound to.
public class SayHello implements Reaction<Greeting, Object> {
    @Override
    public void on(Greeting greeting, Object context, ReactionScope scope) {
        System.out.println("SayHello: " + greeting.message().get() + " x" + greeting.times().get() + " (" + greeting.mood().get() + ")");
    }
}
