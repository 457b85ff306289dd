// Stands in for the Jenkins host: the builds waiting to start.
package hudson.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Queue {

    private final List<Item> items = new CopyOnWriteArrayList<>();

    /**
     * This ignores quietPeriod and always adds a new item, while Jenkins honours the period and
     * merges duplicate requests.
     */
    public Item schedule(final Task task, final int quietPeriod, final Action... actions) {
        final Item item = new Item(task);
        for (final Action action : actions) {
            item.addAction(action);
        }
        items.add(item);
        return item;
    }

    public Item[] getItems() {
        return items.toArray(new Item[0]);
    }

    public interface Task {
    }

    public static final class Item extends Actionable {

        private final Task task;

        private Item(final Task task) {
            this.task = task;
        }

        public Task getTask() {
            return task;
        }
    }
}
