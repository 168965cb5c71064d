function showImage(name) {
  if (window.imagestool) {
    imagestool.showimages(name);
  }
}
