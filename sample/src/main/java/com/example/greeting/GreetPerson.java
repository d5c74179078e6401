package com.example.greeting;

import org.gradle.api.xdl.Reaction;
import org.gradle.api.xdl.ReactionScope;

/// Greets a person by name, with the message of the greeting around it.
public class GreetPerson implements Reaction<Person, Object> {
    @Override
    public void on(Person person, Object context, ReactionScope scope) {
        String message = scope.ancestor(Greeting.class).map(g -> g.message().get()).orElse("?");
        System.out.println("GreetPerson: " + message + ", " + person.name().get());
    }
}
