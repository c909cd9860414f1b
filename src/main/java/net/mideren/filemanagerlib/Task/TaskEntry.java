/*
 * Holds one step of a task: its operation type, source and target files, an optional parent entry,
 * and mutable progress and outcome fields. TaskView reads done, startBytes and extraBytes to
 * compute byte progress. Being Parcelable lets entries travel inside a parcelled TaskInfo.
 */
package net.mideren.filemanagerlib.Task;

import android.os.Parcel;
import android.os.Parcelable;

import net.mideren.filemanagerlib.Providers.ProviderFile;

public class TaskEntry implements Parcelable
{
    public Exception error;
    /**
     * Written to the parcel with the entry, so the whole parent chain is serialized along with it.
     */
    public TaskEntry parent;
    public int entryId;
    public TaskType type;
    /**
     * startBytes plus extraBytes is counted as the progress of an unfinished copy in TaskView.
     */
    public long startBytes;
    public long extraBytes;
    public int status;
    public boolean done;
    public boolean skipped;
    public boolean verified;
    public ProviderFile source;
    public ProviderFile target;

    public TaskEntry(int entryId, TaskType type, ProviderFile source, ProviderFile target, TaskEntry parent)
    {
        this.entryId = entryId;
        this.type = type;
        this.source = source;
        this.target = target;
        this.parent = parent;

    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The write order must match the read order in TaskEntry(Parcel). writeValue boxes each
        // primitive, and the reader unboxes it.
        out.writeValue(entryId);
        out.writeValue(source);
        out.writeValue(target);
        out.writeValue(parent);
        out.writeValue(type);
        out.writeValue(startBytes);
        out.writeValue(extraBytes);
        out.writeValue(status);
        out.writeValue(done);
        out.writeValue(skipped);
        out.writeValue(verified);
        out.writeValue(error);
    }

    public static final Parcelable.Creator<TaskEntry> CREATOR = new Parcelable.Creator<TaskEntry>()
    {
        public TaskEntry createFromParcel(Parcel in)
        {
            return new TaskEntry(in);
        }

        public TaskEntry[] newArray(int size)
        {
            return new TaskEntry[size];
        }
    };

    protected TaskEntry(Parcel in)
    {
        // TaskInfo's loader is used to resolve ProviderFile and nested TaskEntry values during
        // reading.
        ClassLoader loader = TaskInfo.class.getClassLoader();

        entryId = (int) in.readValue(loader);
        source = (ProviderFile) in.readValue(loader);
        target = (ProviderFile) in.readValue(loader);
        parent = (TaskEntry) in.readValue(loader);
        type = (TaskType) in.readValue(loader);
        startBytes = (long) in.readValue(loader);
        extraBytes = (long) in.readValue(loader);
        status = (int) in.readValue(loader);
        done = (boolean) in.readValue(loader);
        skipped = (boolean) in.readValue(loader);
        verified = (boolean) in.readValue(loader);
        error = (Exception) in.readValue(loader);
    }
}
