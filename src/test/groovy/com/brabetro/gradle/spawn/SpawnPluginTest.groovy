/*
 * Runs Gradle builds that apply the spawn plugin and checks that a task's spawn block starts
 * things before the task's actions and ends them after. The things started are a background
 * process that must print its ready text, start and end closures that run with the project as
 * delegate, and other tasks. The tests also check that a spawner fires only for its own project's
 * task, and that a process with missing fields or an early exit fails the build with the plugin's
 * message.
 */
package com.brabetro.gradle.spawn

import com.brabetro.gradle.GradleBuild
import org.junit.Test

class SpawnPluginTest {

    @Test
    void processRunsWhileTheTaskRuns() {
        // The shell records its pid, prints the ready text, and then writes 200000 bytes before
        // touching written, so written appears only if its output keeps being read after the ready
        // text; exec keeps the same pid for sleep.
        GradleBuild build = new GradleBuild().run('''
apply plugin: 'com.brabetro.spawn'
task work {
    spawn { process { command = ['sh', '-c', 'echo $$ > pid; echo up; head -c 200000 /dev/zero; touch written; exec sleep 60']; ready = 'up' } }
    doLast {
        for (int i = 0; i < 100 && !file('written').exists(); i++) { sleep(100) }
        println "running: ${new File("/proc/${file('pid').text.trim()}").exists()}, written: ${file('written').exists()}"
    }
}
''', ['work'])
        assert build.exitValue == 0 : build.output
        assert build.output.contains('running: true, written: true')
        // After the build the process must be gone within about five seconds; the check looks for
        // its /proc entry.
        File proc = new File("/proc/${new File(build.dir, 'pid').text.trim()}")
        for (int i = 0; i < 50 && proc.exists(); i++) {
            sleep(100)
        }
        assert !proc.exists()
    }

    @Test
    void closuresRunAroundTheTaskWithTheProjectAsDelegate() {
        GradleBuild build = new GradleBuild().run('''
apply plugin: 'com.brabetro.spawn'
task work {
    spawn { closures { start { file('started').text = name }; end { file('ended').text = name } } }
    doLast { println "started: ${file('started').exists()}, ended: ${file('ended').exists()}" }
}
''', ['work'])
        assert build.exitValue == 0 : build.output
        // Printing ended: false during doLast shows the end closure runs only after the task's
        // actions.
        assert build.output.contains('started: true, ended: false')
        // Both closures wrote the project name, not the task name work, which shows the project is
        // their delegate.
        assert new File(build.dir, 'started').text == 'spawned'
        assert new File(build.dir, 'ended').text == 'spawned'
    }

    @Test
    void taskActionsRunAroundTheTask() {
        GradleBuild build = new GradleBuild().run('''
apply plugin: 'com.brabetro.spawn'
task before { doLast { println 'before action' } }
task after { doLast { println 'after action' } }
task work {
    spawn { tasks { start = before; end = after } }
    doLast { println 'work action' }
}
''', ['work'])
        assert build.exitValue == 0 : build.output
        String out = build.output
        // The range check also requires before action to appear at all, since indexOf returns -1
        // when it is missing.
        assert out.indexOf('before action') in 0..<out.indexOf('work action')
        assert out.indexOf('work action') < out.indexOf('after action')
    }

    @Test
    void spawnersRunOnceForTheirOwnProjectsTasks() {
        // Running work runs both :a:work and :b:work, yet the closure may print only once, for the
        // task in project a.
        GradleBuild build = new GradleBuild().file('settings.gradle', "include 'a', 'b'\n").run('''
apply plugin: 'com.brabetro.spawn'
project(':a') {
    apply plugin: 'com.brabetro.spawn'
    task work { spawn { closures { start { println 'closure started' } } } }
}
project(':b') { task work }
''', ['work'])
        assert build.exitValue == 0 : build.output
        assert build.output.count('closure started') == 1
    }

    @Test
    void processFailsWithoutItsFieldsOrOnAnEarlyExit() {
        // The first case leaves command empty; the second closes its output and exits with 3
        // before it ever prints the ready text.
        [
            "command = []; ready = 'up'": 'Ensure that mandatory fields command and ready are set.',
            "command = ['sh', '-c', 'echo starting; exec >&- 2>&-; sleep 1; exit 3']; ready = 'never'": 'The process terminated unexpectedly - status code 3',
        ].each { fields, message ->
            GradleBuild build = new GradleBuild().run("""
apply plugin: 'com.brabetro.spawn'
task work { spawn { process { ${fields} } } }
""", ['work'])
            assert build.exitValue != 0
            assert build.output.contains(message)
        }
    }
}
