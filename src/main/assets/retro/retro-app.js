// Gives the player page its retro radio face: created once where the page has none.
(function () {
  if (document.querySelector('.retro-radio__face')) return;
  var face = document.createElement('div');
  face.className = 'retro-radio__face';
  document.body.insertBefore(face, document.body.firstChild);
})();
