/*
 * Build targets; LijnApplication picks one from a string resource at startup.
 */
package be.fenvevia.delijn.halteaankondiging.app.configuration;

public enum Target {

    DEVELOPMENT,
    TEST,
    MOCK,
    RELEASE

}
