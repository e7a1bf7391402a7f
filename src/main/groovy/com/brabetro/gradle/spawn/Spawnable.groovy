/*
 * Contract for anything that can be started with spawn() and stopped with kill().
 */
package com.brabetro.gradle.spawn

interface Spawnable {
  void spawn()
  void kill()
}
