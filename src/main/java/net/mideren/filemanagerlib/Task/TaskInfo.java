/*
 * Describes one file operation: its type, TaskEntry steps keyed by sequential ids, the key of the
 * current step, source and target paths, and progress state. TaskView writes that progress state
 * and TaskAdapter displays it. Every constructor takes its id from TaskManager. addEntry and
 * addFiles append entries under nextKey, so keys run 0, 1, 2 and so on. Instances are parcelled so
 * they can travel in broadcasts.
 */
package net.mideren.filemanagerlib.Task;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.Providers.ProviderPath;
import net.mideren.filemanagerlib.Service.FileOperationTask;

public class TaskInfo implements Parcelable
{
    public boolean flagged;
    public boolean hidden;
    public boolean fromPath;
    public boolean mirrored;
    public String applyToAll;
    public String windowKey;
    public int windowId;
    public FileOperationTask operation;

    private int taskId;
    private TaskType type;
    /**
     * currentIndex is a key into this map, not a list position.
     */
    private HashMap<Integer, TaskEntry> entries;
    private int remainingCount;
    private float progress;
    private boolean running;
    private Listener listener;
    private int nextKey;
    private int currentIndex;
    private ProviderPath source;
    private ProviderPath target;
    private boolean validating;
    private boolean searching;
    private boolean singleEntry;

    public TaskInfo(TaskType type)
    {
        this.type = type;
        // A LinkedHashMap keeps entries in insertion order for getEntries.
        entries = new LinkedHashMap<Integer, TaskEntry>();
        // The id is the next one the manager hands out at construction time.
        taskId = TaskManager.getInstance().nextTaskId();
    }

    public TaskInfo(TaskType type, ProviderFile source, ProviderFile target)
    {
        // Only this constructor sets singleEntry.
        singleEntry = true;
        this.type = type;
        entries = new HashMap<Integer, TaskEntry>();
        entries.put(0, new TaskEntry(0, type, source, target, null));
        nextKey = 1;
        taskId = TaskManager.getInstance().nextTaskId();
    }

    /**
     * Keeps the path the file came from as the task source and marks the task with fromPath.
     */
    public TaskInfo(TaskType type, ProviderPath path, ProviderFile file, ProviderFile target)
    {
        entries = new HashMap<Integer, TaskEntry>();
        entries.put(0, new TaskEntry(0, type, file, target, null));
        nextKey = 1;

        this.type = type;
        this.source = path;
        taskId = TaskManager.getInstance().nextTaskId();
        fromPath = true;
    }

    public Listener getListener()
    {
        return listener;
    }

    /**
     * Returns the new entry so callers can pass it as the parent of further entries.
     */
    public TaskEntry addEntry(TaskType type, ProviderFile source, ProviderFile target, TaskEntry parent)
    {
        TaskEntry entry = new TaskEntry(nextKey, type, source, target, parent);
        entries.put(nextKey++, entry);
        return entry;
    }

    public void setProgress(float progress)
    {
        this.progress = progress;
    }

    public void setRemainingCount(int count)
    {
        this.remainingCount = count;
    }

    public void addFiles(ProviderFile source, ProviderFile target)
    {
        // The map key is read before nextKey++ runs, so the key and entryId match. For example,
        // nextKey 3 stores entry 3 under key 3 and leaves nextKey at 4. The entry takes the task's
        // own type.
        entries.put(nextKey, new TaskEntry(nextKey++, type, source, target, null));
    }

    public void setSource(ProviderPath source)
    {
        this.source = source;
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    public void setRunning(boolean running)
    {
        this.running = running;
    }

    public void setCurrentIndex(int currentIndex)
    {
        this.currentIndex = currentIndex;
    }

    public void setTarget(ProviderPath target)
    {
        this.target = target;
    }

    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    public boolean isHidden()
    {
        return this.hidden;
    }

    public TaskType getType()
    {
        return this.type;
    }

    public void setSearching(boolean isSearching)
    {
        this.searching = isSearching;
    }

    /**
     * Returns null when no entry has key currentIndex, e.g. a task built with the type-only
     * constructor and never given entries.
     */
    public TaskEntry getCurrentEntry()
    {
        return entries.get(this.currentIndex);
    }

    public void setValidating(boolean isValidating)
    {
        this.validating = isValidating;
    }

    /**
     * Unlike getCurrentEntry, this needs an entry at currentIndex or it throws.
     */
    public ProviderFile getCurrentSource()
    {
        return entries.get(currentIndex).source;
    }

    public ProviderFile getCurrentTarget()
    {
        return entries.get(currentIndex).target;
    }

    public ProviderPath getSource()
    {
        return source;
    }

    public ProviderPath getTarget()
    {
        return target;
    }

    public int getRemainingCount()
    {
        return remainingCount;
    }

    public float getProgress()
    {
        return this.progress;
    }

    public int getTaskId()
    {
        return this.taskId;
    }

    /**
     * Returns a view backed by the map, so later additions show up in it.
     */
    public Collection<TaskEntry> getEntries()
    {
        return entries.values();
    }

    public boolean isSearching()
    {
        return searching;
    }

    public boolean isValidating()
    {
        return validating;
    }


    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The write order must match the read order in TaskInfo(Parcel). listener, remainingCount,
        // nextKey, singleEntry and operation are not written and come back as defaults.
        out.writeValue(taskId);
        out.writeValue(type);
        out.writeValue(source);
        out.writeValue(target);
        out.writeValue(entries);
        out.writeValue(progress);
        out.writeValue(running);
        out.writeValue(currentIndex);
        out.writeValue(validating);
        out.writeValue(hidden);
        out.writeValue(searching);
        out.writeValue(fromPath);
        out.writeValue(flagged);
        out.writeValue(mirrored);
        out.writeValue(applyToAll);
        out.writeValue(windowKey);
        out.writeValue(windowId);
    }

    public static final Parcelable.Creator<TaskInfo> CREATOR = new Parcelable.Creator<TaskInfo>()
    {
        public TaskInfo createFromParcel(Parcel in)
        {
            return new TaskInfo(in);
        }

        public TaskInfo[] newArray(int size)
        {
            return new TaskInfo[size];
        }
    };

    @SuppressWarnings("unchecked")
    protected TaskInfo(Parcel in)
    {
        ClassLoader loader = TaskInfo.class.getClassLoader();

        taskId = (int) in.readValue(loader);
        type = (TaskType) in.readValue(loader);
        source = (ProviderPath) in.readValue(loader);
        target = (ProviderPath) in.readValue(loader);
        // Parcel reads a map back as a HashMap, so this cast holds for both map kinds that may
        // have been written.
        entries = (HashMap<Integer, TaskEntry>) in.readValue(loader);
        progress = (float) in.readValue(loader);
        running = (boolean) in.readValue(loader);
        currentIndex = (int) in.readValue(loader);
        validating = (boolean) in.readValue(loader);
        hidden = (boolean) in.readValue(loader);
        searching = (boolean) in.readValue(loader);
        fromPath = (boolean) in.readValue(loader);
        flagged = (boolean) in.readValue(loader);
        mirrored = (boolean) in.readValue(loader);
        applyToAll = (String) in.readValue(loader);
        windowKey = (String) in.readValue(loader);
        windowId = (int) in.readValue(loader);
    }

    /**
     * onUpdate has no arguments; a listener reads the new state from the task.
     */
    public interface Listener
    {
        void onUpdate();
    }
}
