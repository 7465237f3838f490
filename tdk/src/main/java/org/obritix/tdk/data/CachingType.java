package org.obritix.tdk.data;

public enum CachingType {

  /**
   * Guarantees that DataStores returned by 
   * {@link AbstractDataStoreFactoryDecorator#createDataStore(java.util.Map)} will be 
   * {@link org.obritix.tdk.cache.SimpleCachingDataStore} instances. 
   */
  SIMPLECACHING ("Simple Caching");
  
  private String _name;
  
  private CachingType(String name) {
    this._name = name;
  }
  /**
   * Returns the display name that getCachingType matches, so "Simple Caching" parses but
   * "SIMPLECACHING" does not.
   */
  @Override
  public String toString(){
    return _name;
  }
  
  /**
   * Returns the CachingType that has a string representation equals to the argument, 
   * throws an IllegalArgumentException otherwise
   * @param name
   * @return the CachingType that has the string representation equals to name
   * 
   * @throws IllegalArgumentException not valid String
   */
  public static CachingType getCachingType(String name){
    if(name == null){
      throw new IllegalArgumentException("name can't be null");
    }
    // Exact, case-sensitive comparison against the display name.
    for (CachingType type: CachingType.values()){
      if(type._name.equals(name)){
        return type;
      }
    }
    throw new IllegalArgumentException("No valid CachingType with name "+name);
  }

}
