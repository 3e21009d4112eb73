/*
 * Keeps a table of chip codes and names, filled once by the static block in the order listed
 * there. Lookups in either direction are linear searches where the first match wins. Two constants
 * share 0x23, so CodeToName(0x23) returns "FT5526", the entry added before FT3X17.
 */
package com.prirorex.ft_tp_assistant;

import java.util.ArrayList;

public class IC_Base {

	public static final int IC_FT5X36 = 0x10;
	public static final int IC_FT5X36i = 0x11;
	public static final int IC_FT3X16 = 0x12;
	public static final int IC_FT3X26 = 0x13;
	public static final int IC_FT5X46 = 0x21;
	public static final int IC_FT5X46i = 0x22;
	public static final int IC_FT5526 = 0x23;	
	public static final int IC_FT5816 = 0x62;
	public static final int IC_FT3X17 = 0x23;
	public static final int IC_FT6X06 = 0x30;
	public static final int IC_FT3X06 = 0x31;
	public static final int IC_FT6X36 = 0x40;
	public static final int IC_FT3X07 = 0x41;
	public static final int IC_FT5X16 = 0x50;	
	public static final int IC_FT5506 = 0x60;
	public static final int IC_FT5606 = 0x61;
	
	public static ArrayList<IC_Series> IC_SeriesList = new ArrayList<IC_Series>();
	/**
	 * Name matching ignores case, so "ft5x36" gives 0x10. An unknown name returns 0, a code no
	 * registered entry uses.
	 */
	public static int NameToCode(String strICName)
	{
		for (int i = 0; i < IC_Base.IC_SeriesList.size(); i++) 
		{
			IC_Series item = IC_Base.IC_SeriesList.get(i);
			if(item.strName.equalsIgnoreCase(strICName))
				return item.iCode;
		}
		return 0;
	}
	
	/**
	 * An unknown code returns the fixed text "unknow name" rather than null.
	 */
	public static String CodeToName(int iCode)
	{
		for (int i = 0; i < IC_Base.IC_SeriesList.size(); i++) 
		{
			IC_Series item = IC_Base.IC_SeriesList.get(i);
			if(item.iCode==iCode)
				return item.strName;
		}		
		return "unknow name";
	}
	
	/**
	 * Insertion order decides which name wins for a shared code. FT5816 is added last, after
	 * FT5606, even though its constant is declared earlier.
	 */
	static
	{
		IC_SeriesList.add(new IC_Series(IC_FT5X36,"FT5X36"));
		IC_SeriesList.add(new IC_Series(IC_FT5X36i,"FT5X36i"));
		IC_SeriesList.add(new IC_Series(IC_FT3X16,"FT3X16"));
		IC_SeriesList.add(new IC_Series(IC_FT3X26,"FT3X26"));
		IC_SeriesList.add(new IC_Series(IC_FT5X46,"FT5X46"));
		IC_SeriesList.add(new IC_Series(IC_FT5X46i,"FT5X46i"));
		IC_SeriesList.add(new IC_Series(IC_FT5526,"FT5526"));
		IC_SeriesList.add(new IC_Series(IC_FT3X17,"FT3X17"));
		IC_SeriesList.add(new IC_Series(IC_FT6X06,"FT6X06"));
		IC_SeriesList.add(new IC_Series(IC_FT3X06,"FT3X06"));
		IC_SeriesList.add(new IC_Series(IC_FT6X36,"FT6X36"));
		IC_SeriesList.add(new IC_Series(IC_FT3X07,"FT3X07"));
		IC_SeriesList.add(new IC_Series(IC_FT5X16,"FT5X16"));
		IC_SeriesList.add(new IC_Series(IC_FT5506,"FT5506"));
		IC_SeriesList.add(new IC_Series(IC_FT5606,"FT5606"));
		IC_SeriesList.add(new IC_Series(IC_FT5816,"FT5816"));
	}
	
	static class IC_Series
	{
		public int iCode = 0;
		public String strName = "";
		IC_Series(int iCode,String strName)
		{
			this.iCode = iCode;
			this.strName = strName;
		}
	}
}
