// Picture taps in a document page open the app's gallery.
var rootpath = "{#rootpath}";
function showImage(name) {
  if (window.imagestool) {
    imagestool.showimages(name);
  }
}
