package engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * This class manages options list used in the entire program. It works like a LinkedHashMap allowing duplication check and offering an efficient
 * indexed management of the list. An option can be queried using its name as well as its index, but the setting can be only acquired using its name.
 */
public class jTaskOptions implements Cloneable
{
	//<editor-fold desc="Private Variables">
	/** Fast list of objects. */
	private final LinkedHashMap<String, Object> iOptionMap = new LinkedHashMap<>();
	/** Name list. */
	private final ArrayList<String> iOptionList = new ArrayList<>();
	//</editor-fold>
	
	//<editor-fold desc="Public Functions">
	public void clear()
	{
		iOptionMap.clear();
		iOptionList.clear();
	}
	//</editor-fold>
	
	//<editor-fold desc="Public Functions">
	/**
	 * Checks whether the option named <b>sName</b> exists.
	 * @param sName the name of the option
	 * @return true if the option exists, false otherwise.
	 */
	public boolean exists(String sName)
	{
		return iOptionMap.containsKey(sName);
	}
	/**
	 * Adds the option named <b>sName</b> to the entire options list.
	* <br><br>
	 * If sName is already used, the object passed is overwritten.
	* <br><br>
	 * This function is DEFAULT because it calls setOption(sName, Boolean) with the overwrite parameter to true.
	 * @param sName the name of the option
	 * @param iValue the value of the option
	 * @return true if the option is added, false otherwise.
	 */
	public boolean setOption(String sName, Object iValue)
	{
		return setOption(sName, iValue, true);
	}
	/**
	 * Copies names and values in order. The values themselves are shared, not duplicated, so
	 * mutable option objects stay linked between the two copies.
	 */
	@Override
	public jTaskOptions clone()
	{
		jTaskOptions iResult = new jTaskOptions();
		for(int i=0; i<this.size(); i++)
		{
			String sName = this.getOptionName(i);
			Object iValue = this.getOptionValue(i);
			iResult.setOption(sName, iValue);
		}
		return iResult;
	}
	/**
	 * Adds the option named <b>sName</b> to the entire options list.
	* <br><br>
	 * If sName is already used <b>and bOverwrite is true</b>, the object passed is overwritten.
	 * 
	 * @param sName the name of the option
	 * @param iValue the value of the option
	 * @param bOverwrite whether to overwrite or not the option in case of duplicates
	 * @return true if the option is added, false otherwise.
	 */
	public boolean setOption(String sName, Object iValue, boolean bOverwrite)
	{
		// Null values and empty names are rejected, so a stored option is never null; a null name
		// throws instead of returning false.
		if(iValue == null || sName.isEmpty())
		{
			return false;
		}

		// dupllication check
		boolean bExists = iOptionMap.containsKey(sName);
		if(!bOverwrite && bExists)
		{
			return false;
		}

		// If the item already exists just overwrite it
		iOptionMap.put(sName, iValue);
		// The name list keeps the order in which names were first added; overwriting a value keeps
		// its original position.
		if(!bExists)
		{
			iOptionList.add(sName);
		}

		return true;
	}
	/**
	 * Removes the option named <b>sName</b>.
	 * @param sName the name of the option
	 * @return true if the option existed.
	 */
	public boolean remove(String sName)
	{
		iOptionList.remove(sName);
		return iOptionMap.remove(sName) != null;
	}
	/**
	 * Returns the number of options actually present into the settings list.
	 * @return the number of settings presents.
	 */
	public int size()
	{
		return iOptionList.size();
	}
	/**
	 * Returns the key of the indexed option.
	 * @param index the index of the option
	 * @return the name of the option to find.
	 */
	public String getOptionName(int index)
	{
		if(index < 0 || index >= iOptionList.size())
		{
			return null;
		}
		return iOptionList.get(index);
	}
	/**
	 * Returns the value of the indexed option.
	 * @param index the index of the option
	 * @return the value of the option, or null if the index is out of range.
	 */
	public <T> T getOptionValue(int index)
	{
		if(index < 0 || index >= iOptionList.size())
		{
			return null;
		}

		String sName = iOptionList.get(index);
		return this.getOption(sName);
	}
	/**
	 * Searches and returns the settings by its name.
	 * The return type should be a primitive type, otherwise must be clone in order to manage the original reference.
	 * @param key the name of the option to find.
	 * @return the option searched working as a LinkedHashMap. If the option cannot be found, it return null.
	 */
	public <T> T getOption(String key)
	{
		if(!iOptionMap.containsKey(key))
		{
			return null;
		}
		
		// The cast is not checked here; a wrong type only fails with ClassCastException where the
		// caller uses the result.
		@SuppressWarnings("unchecked")
		T iResult = (T)iOptionMap.get(key);
		return iResult;
	}
	/**
	 * Gets the option searched working as a LinkedHashMap. 
	 * If the option cannot be found, it returns the second parameter.
	 * @param key the name of the option to return
	 * @param defaultValue this is returned if the search fails. the result Type depends on the second argument structure type
	 * @return generic option searched working as a LinkedHashMap. If the option cannot be found, it returns the second parameter.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getOption(String key, T defaultValue)
	{
		// Because null values are never stored, an existing key always returns a non-null value,
		// never the default.
		if(!this.exists(key))
		{
			// Option missing, use the default
			return defaultValue;
		}

		return getOption(key);
	}
	/**
	 * Informs the user if the list contains or not options.
	 * @return true if the list is empty.
	 */
	public boolean empty()
	{
		return this.size() == 0;
	}
	//</editor-fold>
}
