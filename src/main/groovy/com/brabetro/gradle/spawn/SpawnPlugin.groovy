/*
 * Gives every task a 'spawn' extension and runs its doBefore and doAfter hooks around the execution
 * of each of this project's tasks.
 */
package com.brabetro.gradle.spawn

import org.gradle.api.Plugin
import org.gradle.api.Project

class SpawnPlugin implements Plugin<Project> {

  void apply(Project project) {
    // tasks.all also covers tasks registered later, so each task gets the extension.
    project.tasks.all { task ->
      task.extensions.create('spawn', SpawnTaskExtension, project, task)
    }

    project.getGradle().getTaskGraph().beforeTask { task -> if(task.project == project) { task.spawn.doBefore() } }
    project.getGradle().getTaskGraph().afterTask { task -> if(task.project == project) { task.spawn.doAfter() } }
  }
}
