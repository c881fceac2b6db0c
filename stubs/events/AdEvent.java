// Stand-in for the ads SDK's ad event, which lI hands to its listeners.
package events;

public class AdEvent {
}
