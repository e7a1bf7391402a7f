/*
 * Launches an external command and blocks until its merged output prints a line containing the
 * ready text, then fails the build on an early nonzero exit. spawn runs buildProcess, waitFor and
 * checkForAbnormalExit in order, sharing the process field that kill later destroys, so kill needs
 * spawn first.
 */
package com.brabetro.gradle.spawn

import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging

class ProcessSpawner implements Spawnable {

    private Logger logger = Logging.getLogger(ProcessSpawner.class)
    private Project project
    private Process process
    List<String> command
    String ready
    File directory

    ProcessSpawner(Project project) {
        this.project = project
        this.directory = project.projectDir
    }

    @Override
    void spawn() {
        logger.lifecycle('spawn()')
        // Groovy truth also rejects an empty command list or empty ready string.
        if(!(command && ready)) {
            throw new GradleException("Ensure that mandatory fields command and ready are set.")
        }
        buildProcess()
        waitFor()
        checkForAbnormalExit()
    }

    @Override
    void kill() {
        process.destroy()
    }

    private void checkForAbnormalExit() {
        try {
            // exitValue throws IllegalThreadStateException while the process still runs, the
            // normal case after ready; exit status zero passes.
            if(process.exitValue()) {
                throw new GradleException("The process terminated unexpectedly - status code ${process.exitValue()}")
            }
        } catch (IllegalThreadStateException e) {
            // Process is still running
        }
    }

    private def waitFor() {
        def line
        def reader = new BufferedReader(new InputStreamReader(process.getInputStream()))
        // readLine returns null at end of stream, so output closing without the ready text ends
        // the wait once the process has exited.
        while ((line = reader.readLine()) != null) {
            logger.lifecycle(line)
            if(line.contains(ready)) {
                logger.quiet("${command} is ready.")
                // Keep reading so that a full pipe never blocks the process.
                Thread.startDaemon {
                    try {
                        reader.eachLine { }
                    } catch (IOException e) {
                        // kill closes the stream
                    }
                }
                break
            }
        }
        if(line == null) {
            process.waitFor()
        }
        return null
    }

    private def buildProcess() {
        logger.lifecycle(String.format("Executing: %s", command))
        def builder = new ProcessBuilder(command as String[])
        // Merging stderr lets the ready text appear on either stream.
        builder.redirectErrorStream(true)
        builder.directory(directory)
        process = builder.start()
    }

    @Override
    String toString() {
        return String.format("""ProcessSpawner(
  command="%s",
  ready="%s",
  directory="%s")""",
                command, ready, directory)
    }
}
