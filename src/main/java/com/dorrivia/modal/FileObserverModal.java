/*
 * Bundles the settings of one watched folder: its path, the preferences file name that also serves
 * as the key for its last-seen timestamp, a notification id, the title and icon, and the activity
 * a notification opens. NotificationService builds one and hands it to both scanning tasks.
 */
package com.dorrivia.modal;

public class FileObserverModal {

    public String path;
    public String sharedPrefName;
    public int number;
    public String notifTitle;
    public int icon;
    public Class intentClass;

    public FileObserverModal(String path, String sharedPrefName, int number, String notifTitle, int icon, Class<?> intent) {
        this.path = path;
        this.sharedPrefName = sharedPrefName;
        this.number = number;
        this.notifTitle = notifTitle;
        this.icon = icon;
        this.intentClass = intent;

    }

    public String getPath() {
        return path;
    }

    public String getSharedPrefName() {
        return sharedPrefName;
    }

    public int getNumber() {
        return number;
    }

    public String getNotifTitle() {
        return notifTitle;
    }

    public int getIcon() {
        return icon;
    }

    public Class getIntentClass() {
        return intentClass;
    }
}
