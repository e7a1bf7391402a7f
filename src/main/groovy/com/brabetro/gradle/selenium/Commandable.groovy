package com.brabetro.gradle.selenium

/**
 * @brief a commandable object, i.e. something returning a command, to run a background process.
 */
interface Commandable {
    /**
     * @brief get any command required to initialise the Commandable object.
     * @return command to run
     */
    List<String> getCommand()

    /**
     * @brief get the string that should be parsed from the stdout/stderr output to check if the process is ready.
     * @return string to parse
     */
    String getReady()
}
