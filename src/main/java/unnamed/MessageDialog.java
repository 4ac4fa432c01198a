/*
 * Shows a message in a Swing option dialog. Before showing it, newlines and tabs in the text
 * become spaces, and text wider than 330 pixels in the given font is wrapped into lines. The
 * constructor reads the alignment setting from the MessageSource, which decides the order of
 * paired buttons, and show builds the button labels from the same source. The showing flag is true
 * only while the blocking JOptionPane call runs.
 */
package unnamed;

public final class MessageDialog {
	//variable declarations
	private int textWidth = 0, buttonMode = 0;
	/**
	 * Supplies the localised strings; each lookup here passes a key and a fallback text such as
	 * "OK".
	 */
	private MessageSource messages = null;
	/**
	 * Button labels handed to the dialog, rebuilt on every show.
	 */
	private java.lang.Object[] options = null;
	private int defaultOption = -1;
	private java.awt.Frame owner = null;
	private boolean showing = false, rightToLeft = false;
	//end of variable declarations

        public MessageDialog(java.awt.Frame owner, java.lang.String title, boolean modal, MessageSource messages){
		this.messages = messages;
		this.owner = owner;
		// Any value other than RightToLeft, in any letter case, keeps left-to-right order.
		java.lang.String alignment = messages.getMessage("DIALOG_Alignment", "LeftToRight");

		if (alignment.equalsIgnoreCase("RightToLeft"))
			rightToLeft = true;
        }

	public final void show(java.lang.String text, java.lang.String title, int messageType, java.awt.Font font){

            // A null text shows nothing and leaves the button fields as they were.
            if (text == null)
        	return;

            // Mode 1 selects the single OK button in the switch below.
            this.buttonMode = 1;

            //modify for size - make sure it does not exceed the wrapping width
            java.awt.Toolkit toolkit = java.awt.Toolkit.getDefaultToolkit();
            java.awt.FontMetrics metrics = toolkit.getFontMetrics(font);
            // Maximum line width in pixels, measured with the metrics of the given font.
            int wrapWidth = 330;
            int startPos = 0, endPos = 0;
            java.lang.String org = "", tempStr = "";
            boolean foundNewLine = false;

            // Replaces each newline with a space by copying the text between breaks into org, so
            // "one\ntwo" becomes "one two"; startPos ends just past the last newline.
            while (true){
		endPos = text.indexOf("\n", startPos);

		if (endPos != -1){
                    tempStr = text.substring(startPos, endPos);
                    org += tempStr + " ";
                    foundNewLine = true;
                    startPos = endPos + 1;
            	}

		if (endPos == -1)
                    break;
            }

            //make replacements
            if (foundNewLine){
		// Appends the tail after the last newline; when no newline was found, text is kept as it
		// is.
		tempStr = text.substring(startPos);
		org += tempStr;
		text = org;
            }

            // Reset so the same scan can replace tabs; foundNewLine now records whether a tab was
            // found.
            startPos = 0;
            endPos = 0;
            org = "";
            foundNewLine = false;

            while (true){
                endPos = text.indexOf("\t", startPos);

		if (endPos != -1){
                    tempStr = text.substring(startPos, endPos);
                    org += tempStr + " ";
                    foundNewLine = true;
                    startPos = endPos + 1;
            	}

		if (endPos == -1)
                    break;
            }

            //make replacements
            if (foundNewLine){
                tempStr = text.substring(startPos);
                org += tempStr;
                text = org;
            }
            //calculate the wrapping width for the text
            textWidth = metrics.stringWidth(text);
            int lineHeight = metrics.getHeight();

            tempStr = "";
            java.lang.String textToShow = "";
            java.lang.String tempStr1 = "";

            // Text that fits within wrapWidth is shown unchanged on one line; wider text is
            // rebuilt into textToShow with each line ending in a newline.
            if (textWidth > wrapWidth){
                // Returning the spaces as tokens keeps them in the output and lets their width
                // count toward the line.
                java.util.StringTokenizer tok = new java.util.StringTokenizer(text, " ", true);
		java.lang.String tmp = "";

		while (tok.hasMoreTokens()){
                    int eachWidth = 0;

                    // Gathers tokens into tempStr until the line's width reaches wrapWidth or the
                    // tokens run out.
                    while ((eachWidth < wrapWidth) && tok.hasMoreTokens()){
                        tempStr += tmp;
                        eachWidth += metrics.stringWidth(tmp);
                        tmp = "";

                        java.lang.String tempString = tok.nextToken();

                        // A token wider than a line, or one that would push this line past
                        // wrapWidth, is placed character by character after the pending line is
                        // flushed, so long words break mid-word.
                        if (metrics.stringWidth(tempString) >= wrapWidth || (eachWidth + metrics.stringWidth(tempString) > wrapWidth)){
                            //flush the pending line before splitting the token
                            if (tempStr.length() > 0){
                		textToShow += tempStr + "\n";
                		eachWidth = 0;
                		tempStr = "";
                            }

                            // Each character adds its width; once the line reaches wrapWidth it is
                            // emitted and the rest of the token starts a fresh line. With 10 pixel
                            // characters, a 40 character word splits after 33 characters (330
                            // pixels) and the last 7 stay pending.
                            for (int i = 0 ; i < tempString.length() ; i ++){
                            	char tmpChar = tempString.charAt(i);
                                tempStr1 += tmpChar;

                                eachWidth += metrics.charWidth(tmpChar);

                                if ((eachWidth >= wrapWidth) || (i == tempString.length() - 1)){
                                    if (eachWidth >= wrapWidth){
                			textToShow += tempStr + tempStr1 + "\n";
                			tempStr = "";
                			eachWidth = 0;
                			tempStr1 = "";
                                    }else{
                                    	//the line is not full yet so concatenate the string
                                        tempStr += tempStr1;
                                        // The token's last characters stay in tempStr, so
                                        // following tokens can join that line.
                                        tempStr1 ="";
                                    }
                                }
                            }

                        }else{
                            // The width is added before the check, so eachWidth tracks the line
                            // including this token.
                            if ((eachWidth += metrics.stringWidth(tempString)) <= wrapWidth)
                               tempStr += tempString;
                            else
                               tmp = tempString;
                        }
                    }

                    // Emits the line gathered by the inner loop, so textToShow always ends with a
                    // newline.
                    if (tempStr.length() > 0){
                        textToShow += tempStr + "\n";
                        tempStr = "";
                    }
                }
            }else
            	textToShow = text;

            switch (buttonMode){
		case 1:
                	//ok
                	java.lang.String oKey = messages.getMessage("DIALOG_OK", "OK");
                    	options = new java.lang.Object[] {oKey};
                    	defaultOption = 0;
                	break;

		case 2:
                	//cancel
                	java.lang.String cancelKey = messages.getMessage("DIALOG_Cancel", "Cancel");
                    	options = new java.lang.Object[] {cancelKey};
                    	defaultOption = 2;
                    	break;

		case 3:
                	//ok & cancel
                	java.lang.String oKey1 = messages.getMessage("DIALOG_OK", "OK");
                	java.lang.String cancelKey1 = messages.getMessage("DIALOG_Cancel", "Cancel");
                	options = new java.lang.Object[2];

                	// Right-to-left alignment swaps the two buttons so Cancel comes first in the
                	// array.
                	if (!rightToLeft){
                		options[0] = oKey1;
               		 	options[1] = cancelKey1;
                	}else{
                		options[1] = oKey1;
                		options[0] = cancelKey1;
                	}

                    	defaultOption = 2;

                	break;

                case 4:
                	//cancel & retry
                	java.lang.String cancelKey2 = messages.getMessage("DIALOG_Cancel", "Cancel");
                	java.lang.String retryKey2 = messages.getMessage("DIALOG_Retry", "Retry");
               		options = new java.lang.Object[2];

                	// Retry precedes Cancel left to right and follows it right to left.
                	if (!rightToLeft){
                    		options[0] = retryKey2;
                    		options[1] = cancelKey2;
                    		defaultOption = 2;
                	}else{
                		options[1] = retryKey2;
                		options[0] = cancelKey2;
                		defaultOption = 2;
                	}

                	break;
            }

            showing = true;
            // Blocks until the dialog closes; options[0], the first label in the array, starts
            // selected.
            javax.swing.JOptionPane.showOptionDialog(owner, textToShow, title, javax.swing.JOptionPane.DEFAULT_OPTION, messageType, null, options, options[0]);
            showing = false;
	}

        protected final void finalize(){
        }
}
