/*
 * Runs caller-supplied closures as the spawn and kill steps, each evaluated against the Gradle
 * project; an unset closure makes its step do nothing.
 */
package com.brabetro.gradle.spawn

import org.gradle.api.Project
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging

class ClosureSpawner implements Spawnable {


    private Logger logger = Logging.getLogger(ClosureSpawner.class)
    Closure start, end
    private Project project

    ClosureSpawner(Project project) {
        this.project = project
    }

    void start(Closure c) {
        start = c
    }

    void end(Closure c) {
        end = c
    }

    @Override
    void spawn() {
        if(start != null) {
            // Delegate-first lets names inside the closure resolve to project members before the
            // defining script's.
            start.resolveStrategy = Closure.DELEGATE_FIRST
            start.delegate = project
            start()
        }
    }

    @Override
    void kill() {
        if(end != null) {
            end.resolveStrategy = Closure.DELEGATE_FIRST
            end.delegate = project
            end()
        }
    }
}
