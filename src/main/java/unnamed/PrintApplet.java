package unnamed;

public class PrintApplet extends com.garlevel.PrintApplet1_2.PrintApplet { 
} // end of PrintApplet class definition
