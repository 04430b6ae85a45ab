/*
 * Turns page numbers into byte reads of the book and records the current page and bookmarks in a
 * store. init creates the reader and store only when they are null, so pageSize must be set before
 * the first call; later methods call init again when a member they need is null. Every page move
 * goes through seekPage, which reads from (page - 1) * pageSize into pageData, a buffer twice
 * pageSize long. Callers check status after each call.
 */
package Pribeza;

/**
 * Reads the book in pages of pageSize bytes and keeps the current page in the store.
 * status is 0 after success and otherwise holds the reader's or the store's error code.
 */
public final class PageNavigator {
   BookReader bookReader;
   SaveStore store;
   /**
    * Pages count from 1; init resets this to 0.
    */
   short currentPage = 0;
   short bytesRead = 0;
   byte[] pageData;
   byte[] labelBytes = new byte[]{72, 83, 47, 44, 23, -32, 77, 106, 68, 106, 79, 106};
   short pageSize = 100;
   byte status = 0;
   IndexEntry records;

   public final void init() {
      if (this.bookReader == null) {
         this.bookReader = new BookReader();
         this.bookReader.bufferSize = (short)(this.pageSize * 2);
         this.bookReader.allocateBuffer();
         this.bookReader.open();
      }

      if (this.store == null) {
         this.store = new SaveStore();
         this.store.storeName = "shkl";
         if (!this.store.open()) {
            // When open returns false the store is filled with the index read from the book.
            this.store.save(this.bookReader.readIndex());
         }
      }

      if (this.pageData == null) {
         this.pageData = new byte[this.pageSize * 2];
      }

      this.bytesRead = 0;
      this.currentPage = 0;
      if (this.records == null) {
         this.records = new IndexEntry();
      }

      // A reader failure takes precedence over a store failure.
      this.status = this.bookReader.status;
      if (this.status == 0) {
         this.status = this.store.status;
      }

   }

   public final void close() {
      this.flush();
      this.bookReader = null;
      this.store = null;
      this.pageData = null;
      this.records = null;
   }

   public final IndexEntry[] getRecords() {
      this.status = 0;
      if (this.store == null) {
         this.init();
      }

      this.store.load();
      this.status = this.store.status;
      return this.store.entries;
   }

   public final void removeEntry(byte entry) {
      this.status = 0;
      if (this.store == null) {
         this.init();
      }

      this.store.removeEntry(entry);
      this.status = this.store.status;
   }

   public final void addEntry(String text) {
      this.status = 0;
      if (this.store == null) {
         this.init();
         if (this.status != 0) {
            return;
         }
      }

      // Bookmarks keep the byte offset of the current page's start: page 3 at pageSize 292 is 584.
      this.store.addEntry(text.getBytes(), (this.currentPage - 1) * this.pageSize);
      this.status = this.store.status;
   }

   public final void reload() {
      if (this.store == null) {
         this.init();
      }

      this.seekPage(this.store.page);
   }

   /**
    * Expects store to exist, since store.page is written before the reader is checked.
    */
   public final void seekPage(short page) {
      // The saved page follows the request even when the read fails. The failure branch then steps
      // both back one page unless already at page 1.
      this.store.page = page;
      this.currentPage = page;
      if (this.bookReader == null) {
         this.init();
      }

      this.bookReader.position = (page - 1) * this.pageSize;
      this.bookReader.readChunk();
      if (this.bookReader.status != 0) {
         this.status = this.bookReader.status;
         // Step back to the previous page when this one cannot be read.
         if (this.currentPage != 1) {
            --this.currentPage;
            --this.store.page;
         }

      } else {
         // The chunk fits because the reader buffer and pageData are both twice pageSize long.
         this.bytesRead = this.bookReader.chunkLength;
         System.arraycopy(this.bookReader.buffer, 0, this.pageData, 0, this.bytesRead);
         this.status = this.bookReader.status;
      }
   }

   public final void nextPage() {
      this.seekPage((short)(this.currentPage + 1));
   }

   public final void previousPage() {
      // At page 1 nothing is read and status 10 is set, which the controller shows as a message.
      if (this.currentPage == 1) {
         this.status = 10;
      } else {
         this.seekPage((short)(this.currentPage - 1));
      }
   }

   /**
    * Closes the reader and store but keeps the references; only close drops them so that init
    * recreates them.
    */
   public final void flush() {
      if (this.bookReader != null) {
         this.bookReader.close();
      }

      if (this.store != null) {
         this.store.close();
      }

   }

}
