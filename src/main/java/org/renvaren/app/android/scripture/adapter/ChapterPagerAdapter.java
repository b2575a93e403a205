package org.renvaren.app.android.scripture.adapter;

import android.app.FragmentManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import org.renvaren.app.android.scripture.ScriptureApp;
import org.renvaren.app.android.scripture.chapter.ChapterFragment;
import org.renvaren.app.lib.document.Document;
import org.renvaren.app.lib.document.Project;
import org.renvaren.app.lib.document.Project2;

/**
 * The pages of one pane: a ChapterFragment for each page of the current book in the pane's collection
 * (introduction first), or, when swiping between books, for each page of all the collection's books.
 */
public class ChapterPagerAdapter extends FragmentStatePagerAdapter {
    private ScriptureApp app;
    private Project project;
    private Project2 collection;
    private int chapterCount;
    private int paneIndex;
    private boolean locked = false;
    private ChapterFragment currentFragment = null;

    public ChapterPagerAdapter(ScriptureApp app, FragmentManager fragmentManager, Project project,
                               Project2 collection, int chapterCount, int paneIndex) {
        super(fragmentManager);
        this.app = app;
        this.project = project;
        this.collection = collection;
        this.chapterCount = chapterCount;
        this.paneIndex = paneIndex;
    }

    private boolean isBookOffsetMode() {
        return project.getRootConfig().hasFeature("book-swipe-between-books");
    }

    private Document getCurrentBook() {
        return project.getCurrentBook();
    }

    @Override
    public int getCount() {
        if (isBookOffsetMode()) {
            // In this mode the pages of all the collection's books are counted.
            return collection.getChapterCount();
        }
        // This needs a current book. getBookId is called on it without a null check.
        Document book = collection.findBookByAbbreviation(getCurrentBook().getBookId());
        // chapterCount is fixed at construction; the introduction adds one page.
        return (book != null && book.hasIntroduction() ? chapterCount + 1 : chapterCount);
    }

    @Override
    public Fragment getItem(int position) {
        Document book = getCurrentBook();
        int pageIndex = position;
        if (isBookOffsetMode()) {
            // the position runs through all the books; the fragment wants the page within its book
            boolean rtl = collection.isRightToLeft();
            // This mirrors over the whole collection, e.g. with 30 pages, position 0 becomes page
            // 29.
            int collectionPage = rtl ? collection.getChapterCount() - position - 1 : position;
            book = collection.getBookAt(collectionPage);
            // This gives the page within its book, as in ScriptureComponents.findPosition.
            pageIndex = collectionPage - collection.getBookOffset(book);
            if (rtl) {
                // In right-to-left order the page is mirrored again within the book, using its
                // page count including the introduction.
                pageIndex = app.getComponents().countPages(book) - pageIndex - 1;
            }
        }
        return ChapterFragment.newInstance(book.getBookId(), collection.getId(), pageIndex, paneIndex);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // The pager calls this with the fragment now in front, so this field always follows the
        // visible page.
        currentFragment = (ChapterFragment) object;
    }

    // The page in front, or none while the pane is locked (its collection has no matching page)
    public ChapterFragment getCurrentFragment() {
        return (locked ? null : currentFragment);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
