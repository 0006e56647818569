// Stand-in for ML Kit face detection (com.google.mlkit:face-detection, not served): a detected face.
package com.google.mlkit.vision.face

class Face
