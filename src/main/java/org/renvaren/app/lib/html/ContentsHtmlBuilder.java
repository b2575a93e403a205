/*
 * Renders one contents screen of a project as a complete HTML page. buildContents resets the
 * builder, writes a head whose title, font faces and marker CSS come from the project's root
 * config, emits one link block per screen item, and returns the accumulated body. The output mode
 * changes the CSS: HTML mode gets multi-line rules and a width cap, while the other mode gets
 * single-line rules and suppresses tap highlighting.
 */
package org.renvaren.app.lib.html;

import org.renvaren.app.lib.common.html.HtmlBuilder;
import org.renvaren.app.lib.common.html.OutputMode;
import org.renvaren.app.lib.common.settings.styles.LineMode;
import org.renvaren.app.lib.common.settings.styles.Marker;
import org.renvaren.app.lib.common.settings.styles.StyleSheet;
import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.contents.Contents;
import org.renvaren.app.lib.contents.ContentsItem;
import org.renvaren.app.lib.contents.ContentsScreen;
import org.renvaren.app.lib.document.Project;
import org.renvaren.app.lib.document.Project2;
import org.renvaren.app.lib.document.VerseRef;
import org.renvaren.app.lib.layout.ProjectContext;

public class ContentsHtmlBuilder extends HtmlBuilder {

	private Project project;
	
	public ContentsHtmlBuilder(Project project, OutputMode mode)
	{
		super(mode);
		this.project = project;
	}
	
	private void writeHead(ContentsScreen screen)
	{
		this.addLine("<head>");
		this.addLine("<meta charset=\"utf-8\" />");
		this.addLine("<title>Contents - " + screen.getTitles().getDefault() + "</title>");
		this.writeStyle();
		this.addLine("</head>");
		this.addLine("");
	}

	
	private Contents getContents()
	{
		return this.project.getContents();
	}
	
	private String getIllustrationDir()
	{
		return "illustrations";
	}
	
	private void writeStyle()
	{
		this.addLine("<style type=\"text/css\">");
		this.writeStyleRules();
		this.addLine("</style>");
	}

	private void writeStyleRules() {
		ProjectContext context = this.project.getRootConfig();
		this.appendFontFaces(context.getFonts(), this.getFontFolder(), context.isLoaded(), this.body);
				
		// Writes the current zoom level into the shared "body.contents" marker before the CSS loop
		// reads it, so the page text follows the zoom; zoom 17 gives "17px". The marker must
		// exist.
		context.getMarkers().getMarker("body.contents").setProperty("font-size", context.getZoomLevel() + "px");
	
		
		StyleSheet stylesheet = context.getStylesheet();
		String theme = context.getTheme();
		LineMode lineMode = (this.mode == OutputMode.HTML ? LineMode.MULTI_LINE : LineMode.SINGLE_LINE);
		// Hidden or blank markers produce no CSS, and each rule is built in a freshly reset
		// scratch buffer.
		for (Marker style : context.getMarkers()) {
			if (!style.isHidden() && !style.isBlank())
				this.addLine(style.toCss(stylesheet, theme, lineMode, this.resetScratch()));
		}
		
		this.addLine("#content {");
		if (this.getMode() == OutputMode.HTML)
			this.addLine("    max-width: 500px;");
		else {
			this.addLine("    -webkit-tap-highlight-color: rgba(0,0,0,0);");
			this.addLine("    -webkit-tap-highlight-color: transparent;");
		}
		this.addLine("}");
	}
	
	public String buildContents(ContentsScreen screen)
	{	
		// Clears output from earlier calls so one builder can render several screens.
		this.reset();
		this.writeHead(screen);
		this.openBody("contents");
		this.addLine("<div id=\"content\">");
		boolean showTitles = this.getContents().getOptions().getBoolean("show-titles");
		boolean showSubtitles = this.getContents().getOptions().getBoolean("show-subtitles");
		boolean showRefs = this.getContents().getOptions().getBoolean("show-references");
		
		String stheme = this.project.getRootConfig().getTheme();
		// Touch feedback: clicking a link sets its background to the theme's
		// ContentsItemTouchColor.
		String colorTouch = "onclick=\"javascript:this.style.background='"+project.getRootConfig().getStylesheet().getColor("ContentsItemTouchColor", stheme)+"';\"";


		int i=0;
		for (ContentsItem item : screen.getItems()) {
			
			// Links are named by position, so the index identifies the item in screen.getItems();
			// for example, the third item gets href "I-2".
			String key = "I-" + Integer.toString(i);
			
			// The extra class tells reference links apart from links to another screen.
			String linkClass = (item.isLinkToReference() ? "contents-link contents-link-ref" : "contents-link contents-link-screen");
			this.addLine("<a href=\"" + key + "\" class=\"" + linkClass + "\" " + colorTouch + ">");
			this.addLine("<div class=\"contents-item-block\" id=\"" + item.getKey() + "\">");
			if (item.hasImageFilename()) {
				String imgFile = this.getIllustrationDir() + "/" + item.getImageFilename();
				this.addLine(this.openDivNoId("contents-image-block"));
				this.addLine("<img class=\"contents-image\" src=\"" + imgFile + "\" />");
				this.addLine(this.closeDivTag());				
			}
			
			this.addLine("<div class=\"contents-text-block\">");

			if (item.hasTitles() && showTitles)
				this.addLine("<div class=\"contents-title\">" + item.getTitles().getDefault() + "</div>");

			if (item.hasSubtitles() && showSubtitles)
				this.addLine("<div class=\"contents-subtitle\">" + item.getSubtitles().getDefault() + "</div>");
			
			// The reference line appears only when the item links to a reference, the option is
			// on, the ref is non-null and the formatted text is non-empty.
			if (item.isLinkToReference() && showRefs) {
				VerseRef ref = item.getLinkRef();
				if (ref != null) {
					Project2 referenceSource = this.project.getReferenceSource();
					String refTitle = this.project.formatReference(referenceSource, ref);
					if (StringUtils.isNotEmpty(refTitle))
						this.addLine("<div class=\"contents-ref\">" + refTitle + "</div>");
				}
			}
			
			// Closes the text block; the next two lines close the item block and the link.
			this.addLine(this.closeDivTag());
			
			
			this.addLine("</div>");
			this.addLine("</a>");

			i++;
		}
	
		this.addLine(this.closeDivTag());
		this.closeBody();
		this.closeHtml();

		return this.getBody();
	}

}
