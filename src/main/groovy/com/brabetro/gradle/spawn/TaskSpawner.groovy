/*
 * Runs the actions of an optional start task on spawn and of an optional end task on kill, calling
 * each action directly in order.
 */
package com.brabetro.gradle.spawn

import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging

class TaskSpawner implements Spawnable {

    private Logger logger = Logging.getLogger(TaskSpawner)

    /**
     * Both start as null, so spawn and kill do nothing until these are assigned.
     */
    Task start, end
    private Project project

    TaskSpawner(Project project) {
        this.project = project
    }

    void spawn() {
        if (start != null) {
            // An action that throws stops the actions after it.
            start.actions.each { act -> act.execute(start) }
        }
    }

    void kill() {
        if (end != null) {
            end.actions.each { act -> act.execute(end) }
        }
    }
}
