package com.brabetro.gradle

/**
 * Runs Debian's gradle on a build script in a temporary folder, with the plugin's classes and the
 * download task, from the local Maven repository, on the script's buildscript classpath.
 */
class GradleBuild {
    File dir = File.createTempDir()
    String output
    int exitValue

    GradleBuild file(String path, String text) {
        File f = new File(dir, path)
        f.parentFile.mkdirs()
        f.text = text
        return this
    }

    GradleBuild run(String script, List<String> args, Map<String, String> env = [:]) {
        if (!new File(dir, 'settings.gradle').exists()) {
            file('settings.gradle', "rootProject.name = 'spawned'\n")
        }
        file('build.gradle', """buildscript {
    repositories { mavenLocal() }
    dependencies {
        classpath files('${System.getProperty('pluginClasses')}')
        classpath 'de.undercouch:gradle-download-task:3.4.3'
    }
}
""" + script)
        ProcessBuilder builder = new ProcessBuilder(['gradle', '--no-daemon'] + args)
        builder.directory(dir).redirectErrorStream(true).environment().putAll(env)
        Process process = builder.start()
        StringBuilder out = new StringBuilder()
        Thread reader = process.consumeProcessOutputStream(out)
        // a build that waits forever for a ready text fails after two minutes
        process.waitForOrKill(120000)
        reader.join()
        output = out.toString()
        exitValue = process.exitValue()
        return this
    }
}
