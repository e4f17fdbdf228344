package com.priravio.classes;

/**
 * A feature or a bundle as InAppManager sells it and the adapters list it. relation is the index
 * of the feature it needs (-1 none).
 */
public class InApp_Items
{
	/**
	 * skuId is the key under which save_purch and is_purch keep the purchase date.
	 */
	public String   skuId           = "";
	public int      icon_id         = 0;
	public String   filename        = "";
	public String   title           = "";
	public String   description     = "";
	public String   price           = "";
	public boolean  purchased       = false;
	public boolean  enabled         = false;
	public long     filesize        = 0;
	public boolean  is_subs         = false;
	public boolean  not_implemented = false;
	public int      relation        = -1;
	public boolean  is_bundle       = false;
}
