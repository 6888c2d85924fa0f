/*
 * Screen positions for menus, counters, labels and panels, derived from GameCore's screen size. As
 * interface fields they are static and final and are computed once, so later changes to GameCore's
 * size are not reflected.
 */
package unnamed;

public interface LayoutConstants {
    /**
     * Centres a 146-pixel-wide block; a 240-pixel screen gives (240 - 146) >> 1 = 47.
     */
    int menuX = (GameCore.screenWidth - 146) >> 1;
    int topY = GameCore.screenHeight - 27 - 1;
    int bottomY = GameCore.screenHeight + 27;
    /**
     * bottomY - topY is 55 whatever the height, so the spacing is 55 / 6 = 9.
     */
    int rowSpacing = (bottomY - topY) / 6;
    int leftColumnX = menuX;
    int titleY = topY;
    int counterPanelX = GameCore.screenWidth - 100;
    int counterIconX = counterPanelX + 9;
    int counterTextX = counterPanelX + 38;
    int counterSlideEndX = GameCore.screenWidth + 100;
    /**
     * The slide distance is 200 pixels for any width, so each of six steps moves 200 / 6 = 33.
     */
    int counterSlideStep = (counterSlideEndX - counterPanelX) / 6;
    int centerX = GameCore.screenWidth;
    int centerY = (GameCore.screenHeight >> 1) - (GameCore.screenHeight >> 2);
    int labelY1 = centerY - 10;
    int labelY2 = centerY + 26;
    int panelBottomY = GameCore.screenHeight - (labelY1 + 24 + 86);
    int panelX = GameCore.screenWidth - 20;
    /**
     * Works out to screen width minus 162.
     */
    int panelY = panelX - 142;
    int quarterX = GameCore.screenWidth / 10;
    int sideX = GameCore.screenWidth - 70;
    int lowerY = GameCore.screenHeight - 44 - 24 - 140;
    int lowestY = GameCore.screenHeight - 24 - 100 - 50;
    int upperY = (GameCore.screenHeight >> 2) + 30;
    int messagePanelWidth = GameCore.screenWidth;
    int messagePanelY = GameCore.screenHeight
            - ((GameCore.screenHeight >> 2) + 20);
    int quarterY = GameCore.screenHeight >> 2;
    int quarterWidth = GameCore.screenWidth >> 2;
    int halfHeight = GameCore.screenHeight >> 1;
    int halfWidth = GameCore.screenWidth >> 1;
}
