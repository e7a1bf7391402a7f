/*
 * Lets a build script declare spawners for a task and run them around its actions. The spawn block
 * delegates to this extension, while process, closures and tasks each build a spawner, append it
 * to spawns and then configure it. start calls spawn() on every entry in declaration order, end
 * calls kill() on each in the same order, and setupHooks schedules both.
 */
package com.brabetro.gradle.spawn

import org.gradle.api.Project
import org.gradle.api.Task

class SpawnTaskExtension {
  private Project project
  private Task task
  def spawns = []

  SpawnTaskExtension(Project project, Task task) {
    this.project = project
    this.task = task
  }

  def spawn(Closure closure) {
    closure.delegate = this
    closure()
  }

  def process(Closure closure) {
    // DELEGATE_FIRST makes bare names inside the closure resolve against the spawner before the
    // build script's owner.
    closure.resolveStrategy = Closure.DELEGATE_FIRST
    ProcessSpawner spawner = new ProcessSpawner(project)
    closure.delegate = spawner
    spawns << spawner
    closure()
  }

  def closures(Closure closure) {
    closure.resolveStrategy = Closure.DELEGATE_FIRST
    ClosureSpawner spawner = new ClosureSpawner(project)
    closure.delegate = spawner
    spawns << spawner
    closure()
  }

  def tasks(Closure closure) {
    closure.resolveStrategy = Closure.DELEGATE_FIRST
    TaskSpawner spawner = new TaskSpawner(project)
    closure.delegate = spawner
    spawns << spawner
    closure()
  }

  // 'spawn' is resolved dynamically from within the task action closure; afterTask runs end even
  // when an action throws
  void setupHooks() {
    task.doFirst { t -> spawn.start() }
    project.gradle.taskGraph.afterTask { t -> if(t == task) { end() } }
  }

  void doBefore() {
    task.spawn.start()
  }

  void doAfter() {
    task.spawn.end()
  }

  void start() {
    spawns.each { s -> s.spawn() }
  }

  void end() {
    spawns.each { s -> s.kill() }
  }
}
