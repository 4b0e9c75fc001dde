/*
 * Exposes SharedPreferences keys as LiveData: each typed pref reads its key lazily and caches it,
 * and setting a value persists it with apply and then notifies observers. Publishing uses setValue
 * on the main thread and postValue elsewhere. The pref classes are inner classes, so creating one
 * needs a PrefStore instance, and they read the SharedPreferences passed to their own constructor
 * rather than the store's field.
 */
package accessibility.util;

import android.content.SharedPreferences;
import android.os.Looper;

import androidx.lifecycle.LiveData;

public abstract class PrefStore {
    protected SharedPreferences prefs;

    protected PrefStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    private abstract class PrefLiveData<T> extends LiveData<T> {
        SharedPreferences sharedPrefs;
        String key;
        Object defaultValue;
        protected T value = null;
        protected boolean needsLoad = true;

        PrefLiveData(SharedPreferences sharedPrefs, String key, T defaultValue) {
            this.sharedPrefs = sharedPrefs;
            this.key = key;
            this.defaultValue = defaultValue;
            // getValue here runs the subclass loader, which can already read the key because the
            // fields are assigned just above, so the stored value is published at construction.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                super.setValue(getValue());
            } else {
                super.postValue(getValue());
            }
        }

        @Override
        public void setValue(T value) {
            if(Looper.getMainLooper().getThread() == Thread.currentThread()){
                super.setValue(value);
            } else {
                super.postValue(value);
            }
            // Marks the cache stale so the next getValue re-reads the key; apply has already
            // updated the in-memory preferences, so that read sees the new value.
            needsLoad = true;
        }

        @Override
        public abstract T getValue();
    }

    public class BoolPref extends PrefLiveData<Boolean> {
        public BoolPref(SharedPreferences sharedPrefs, String key, Boolean defaultValue) {
            super(sharedPrefs, key, defaultValue);
        }

        @Override
        public void setValue(Boolean value) {
            saveValue(value);
        }

        @Override
        public final Boolean getValue() {
            return loadValue();
        }

        Boolean loadValue() {
            if(needsLoad) {
                // The default must be non-null, since the cast unboxes it.
                value = sharedPrefs.getBoolean(key,(boolean)defaultValue);
                needsLoad = false;
            }

            return value;
        }

        public void saveValue(Boolean value) {
            sharedPrefs.edit().putBoolean(key, value).apply();
            // Calls PrefLiveData.setValue directly; going through this class's setValue would loop
            // back into saveValue.
            super.setValue(value);
        }
    }


    public class LongPref extends PrefLiveData<Long> {
        public LongPref(SharedPreferences sharedPrefs, String key, Long defaultValue) {
            super(sharedPrefs, key, defaultValue);
        }

        @Override
        public void setValue(Long value) {
            saveValue(value);
        }

        @Override
        public final Long getValue() {
            return loadValue();
        }

        Long loadValue() {
            if(needsLoad) {
                value = sharedPrefs.getLong(key,(long)defaultValue);
                needsLoad = false;
            }

            return value;
        }

        public void saveValue(Long value) {
            sharedPrefs.edit().putLong(key, value).apply();
            super.setValue(value);
        }
    }
}
