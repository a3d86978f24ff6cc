/*
 * Byte codes for chart kinds, image formats and display formats. The groups reuse the same
 * numbers: JPG is 0 and PNG is 1, the types run 1 to 4, and the display formats run 1 to 19. A
 * value therefore only has meaning once its group is known.
 */
package com.cyteto.v20.chart;

/**
 * These constants define the available chart types
 */
public interface ChartConstants {


  /**
   * There are 4 types of charts
   */
  public final static byte TYPE_SPREADSHEET = 1;
  public final static byte TYPE_REPORT = 2;
  public final static byte TYPE_SPECIAL = 3;
  public final static byte TYPE_SUBCHART = 4;


  /**
   * The available image formats
   */
  public final static byte JPG = 0;
  /**
   * PNG's code 1 equals TYPE_SPREADSHEET and AREA, so a stored byte cannot reveal its group.
   */
  public final static byte PNG = 1;


  /**
   * The available display formats
   */
  public final static byte AREA = 1;
  public final static byte BAR_HORIZONTAL = 2;
  public final static byte BAR_HORIZONTAL_3D = 3;
  public final static byte BAR_VERTICAL = 4;
  public final static byte BAR_VERTICAL_3D = 5;
  public final static byte LINE = 6;
  public final static byte PIE_PER_ROW = 7;
  public final static byte PIE_PER_COLUMN = 8;
	public final static byte STACKED_BAR_HORIZONTAL = 9;
  public final static byte STACKED_BAR_VERTICAL = 10;
	public final static byte STACKED_BAR_VERTICAL_3D = 11;
	public final static byte STACKED_AREA = 12;
  /**
   * Display formats are numbered 1 to 19 with no gaps.
   */
  public final static byte BUBBLE = 13;
	public final static byte BUBBLE_CONNECTED = 14;	
	public final static byte XY_AREA = 15;	
	public final static byte XY_LINE = 16;	
	public final static byte XY_STEP = 17;	
	public final static byte SCATTER_PLOT = 18;
	public final static byte SCATTER_PLOT_CONNECTED = 19;


}
