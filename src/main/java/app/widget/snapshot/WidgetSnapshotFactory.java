/*
 * Factory that makes widget sources and, from a source, makes and registers one widget snapshot
 * per name.
 */
package app.widget.snapshot;

import java.util.Collection;
import java.util.LinkedList;

import factory.BaseFactory;

import input.SnapshotSource;

import snapshotcore.SnapshotHelper;
import snapshotcore.SnapshotItem;
import snapshotcore.SnapshotRegistry;

import snapshotmodel.WidgetSnapshot;

import widgetmodel.WidgetSource;

public class WidgetSnapshotFactory extends BaseFactory {
    @Override
    public WidgetSource create() {
        return new WidgetSource();
    }

    @Override
    public Collection<SnapshotItem> collect(SnapshotSource s) {
        LinkedList<SnapshotItem> out = new LinkedList<>();
        for (String fileName : s.getNames()) {
            WidgetSnapshot snapshot = new WidgetSnapshot();
            SnapshotHelper.copyOptions(snapshot, ((WidgetSource) s).getOptions());
            SnapshotHelper.bind(s, snapshot, fileName);
            // Each snapshot is registered under the source key and added in name order; its tag is
            // set only after registration and adding.
            SnapshotRegistry.register(((WidgetSource) s).getKey(), snapshot);
            out.add(snapshot);
            snapshot.setTag(s.getTag());
        }
        return out;
    }
}
