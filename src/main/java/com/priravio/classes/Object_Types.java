/*
 * Plain holder of one object type record. Visibility levels and map_attributes_id are kept as
 * strings in whatever form the loader stores them. The int priorities and force flags default to 0
 * until filled.
 */
package com.priravio.classes;

public class Object_Types
{
	public long     id                       = 0;
	public String   name                     = "";
	public int      type                     = 0;
	public String   name_id                  = "";
	public int      category_id              = 0;
	public String   visible_map_levels       = "";
	public String   label_visible_map_levels = "";
	public int      conflict_priority        = 0;
	public int      label_conflict_priority  = 0;
	public int      force_icon_draw          = 0;
	public int      force_label_draw         = 0;
	public int      show_one_way_arrows      = 0;
	public int      show_direction           = 0;
	public int      draw_priority            = 0;
	public String   map_attributes_id        = "";
}
