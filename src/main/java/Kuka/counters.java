package Kuka;

public class counters {

  // running numbers of the activity and action names
  public int move = 1, delay = 1;
  public int grpOpen = 1, grpClose = 1, grpCheck = 1;
  public int svgInit = 1, svgCouple = 1, svgDecouple = 1, svgWeld = 1,
    svgTipDress = 1;
  public int spotWeld = 1, spotRetract = 1;

  // the gripper and the part it grabs, set by the caller
  public String grabbingObj = "", grabbedObj = "";

} // class counters
