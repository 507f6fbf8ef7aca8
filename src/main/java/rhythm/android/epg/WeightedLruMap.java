/*
 * Keeps values in an access-ordered map, each wrapped in a Record that carries a weight, and
 * tracks the summed weight of the records held. The put and putAll methods turn away any record
 * heavier than the single limit, then evict the least recently accessed entries until the total
 * fits the overall limit; remove and clear keep the running total in step.
 */
package rhythm.android.epg;

import android.util.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class WeightedLruMap<K, V> extends LinkedHashMap<K, WeightedLruMap.Record<V>> {

	public static final String LOGCLASS = "rhythm.android.epg.WeightedLruMap";
	
	public static class Record<V> {
		public V obj;
		public int weight;
		
		public Record (V value, int w) {
			obj = value;
			weight = w;
		}
	}

	public static final long serialVersionUID = 0l;
	
	private final int mMaxTotalWeight;
	private final int mMaxSingleWeight;
	
	/**
	 * Running sum of the weights of stored records, adjusted by put, remove, clear and eviction.
	 */
	private int mCurrentWeight;
	
	public WeightedLruMap (int maxTotalWeight, int maxSingleWeight) {
		// Access ordering makes iteration run from least to most recently accessed, so purgeExcess
		// meets eviction candidates first.
		super (16, 0.75f, true);
		
		// Initial capacity, 0.75 load factor, true for access ordering
		
		if (maxSingleWeight > maxTotalWeight) {
			throw new RuntimeException ("Single weight " + maxSingleWeight +
										" > total weight " + maxTotalWeight);
		}
		
		mMaxTotalWeight = maxTotalWeight;
		mMaxSingleWeight = maxSingleWeight;
		mCurrentWeight = 0;
	}
	
	public synchronized int getCurrentWeight() {
		return mCurrentWeight;
	}
	
	public synchronized int getMaxSingleWeight() {
		return mMaxSingleWeight;
	}
	
	public synchronized int getMaxTotalWeight() {
		return mMaxTotalWeight;
	}
	
	@Override
	public Record<V> put (K key, Record<V> r) {
		Record<V> old;
		
		// An overweight record is not stored and also drops any existing entry under the same key;
		// that removed record is returned.
		if (r.weight > mMaxSingleWeight) {
			Log.i(LOGCLASS, "Skipping " + key + " with weight " + r.weight);
			old = remove (key);
		} else {
			// With a total limit of 10 holding A=4 and B=4, putting C=4 raises the total to 12, so
			// purging evicts A and leaves 8.
			old = super.put (key, r);
			if (old != null) {
				mCurrentWeight -= old.weight;
			}
			mCurrentWeight += r.weight;
			
			purgeExcess ();
		}
		return old;
	}

	@Override
	public void putAll (Map<? extends K, ? extends Record<V>> m) {
		for(Map.Entry<? extends K, ? extends Record<V>> e : m.entrySet()) {
			put (e.getKey(), e.getValue());
		}
	}
	
	@Override
	public Record<V> remove(Object key) {
		Record<V> r = super.remove(key);
		if (r != null) {
			mCurrentWeight -= r.weight;
		}
		return r;
	}
	
	@Override
	public void clear() {
		super.clear();
		mCurrentWeight = 0;
	}
	
	@Override
	public Set<Map.Entry<K, Record<V>>> entrySet() {
		// The views are read-only, so the only removals are those through remove, clear and
		// eviction, which keep the weight total correct.
		return Collections.unmodifiableSet(super.entrySet());
	}
	
	@Override
	public Set<K> keySet() {
		return Collections.unmodifiableSet(super.keySet());
	}

	@Override
	public Collection<Record<V>> values() {
		return Collections.unmodifiableCollection(super.values());
	}
	
	private boolean purgeExcess () {
		// Evict least recently accessed records, only if purging is needed,
		// until the total weight fits again.
		
		Iterator<Record<V>> i = super.values().iterator();
		if (mCurrentWeight > mMaxTotalWeight) {
			// The loop also stops if the iterator runs out of records.
			while (mCurrentWeight > mMaxTotalWeight && i.hasNext()) {
				Record<V> r = i.next();
				i.remove ();
				mCurrentWeight -= r.weight;
			}
		}
		return false;
	}
}
