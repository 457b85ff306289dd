// Stands in for the Jenkins host: the base of a plugin's main class.
package hudson;

public abstract class Plugin {
}
